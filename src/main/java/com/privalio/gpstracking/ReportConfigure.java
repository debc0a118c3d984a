/*
 * Lets the user choose a report period for one device, then opens ReportActivity with the device
 * id and two UTC time strings. onCreateView fills static strings with a default period. Each
 * change of the radio group either rewrites those strings for a fixed day or blanks the buttons
 * and attaches date and time pickers. The pickers work in order: a date pick stores a bare
 * dd/MM/yyyy in start or end, and a later time pick joins that date with the chosen time and
 * converts it to UTC in startFrom or endTo. The Get button sends whatever startFrom and endTo hold
 * at that moment.
 */
package com.privalio.gpstracking;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ReportConfigure extends DialogFragment {

    /**
     * The four period buttons also serve as labels: their text shows the current period, and once
     * a radio choice is made, clicking one opens a picker.
     */
    private Button startDate,endDate,startTime,endTime, getButton;

    private RadioButton selectedButton;

    private RadioGroup selectPeriod;

    private TableLayout tableVisible;

    /**
     * Static, so it outlives the fragment; onCreateView overwrites it from the arguments each time
     * the dialog view is built.
     */
    public static String deviceId = "";
    /**
     * Last dates chosen in the start and end date pickers, taken from a Calendar whose time of day
     * is the moment of the radio change.
     */
    public Date pickedStartDate;
    public Date pickedEndDate;
    /**
     * UTC end of the period in yyyy-MM-dd'T'HH:mm:ss'Z' form, sent as the "end" extra; a failed
     * parse in the end-time listener stores null here.
     */
    public static String endTo = "";
    /**
     * UTC start of the period, sent as the "start" extra; the start-time listener stores null here
     * if its parse fails.
     */
    public static String startFrom = "";
    /**
     * Local start and end text in dd/MM/yyyy form, sometimes followed by a time; the time
     * listeners keep only the text before the first space.
     */
    public static String start = "";
    public static String end = "";
    /**
     * Button labels for the default period, reused unchanged by the Today branch.
     */
    public static String startDisDate = "";
    public static String startDisTime = "";
    public static String endDisDate = "";
    public static String endDisTime = "";
    /**
     * Local "date H:m:00" strings built by the time listeners before UTC conversion; onCreateView
     * does not reset them.
     */
    public static String pickStartTime = "";
    public static String pickEndTime = "";

    /**
     * Kept so the Get listener can dismiss the dialog.
     */
    private Dialog dialog;

    public ReportConfigure() {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.report_configure, container, false);

        // The fragment must be shown as a dialog: getDialog() is null otherwise and setTitle would
        // throw.
        dialog = getDialog();
        dialog.setTitle("Selecione o Período");

        startDate = (Button) v.findViewById(R.id.startDate);
        endDate = (Button) v.findViewById(R.id.txtEndDate);
        startTime = (Button) v.findViewById(R.id.startTime);
        endTime = (Button) v.findViewById(R.id.endTimetxt);
        getButton = (Button) v.findViewById(R.id.button1);
        selectPeriod = (RadioGroup) v.findViewById(R.id.radioGroup1);
        tableVisible = (TableLayout) v.findViewById(R.id.dateLayout);

        // Callers must pass arguments holding a "deviceID" string; getArguments() is used here
        // without a null check.
        deviceId = getArguments().getString("deviceID");

        // Digits and colons in a SimpleDateFormat pattern are literals, so formats like this one
        // always print the fixed time shown, whatever the instant; only endFormat and nowUtcFormat
        // print the real clock.
        SimpleDateFormat startFormat = new SimpleDateFormat("dd/MM/yyyy 12:00:00");
        SimpleDateFormat startUtcFormat = new SimpleDateFormat("yyyy-MM-dd'T'18:29:00'Z'");
        // The UTC formatters print the date as it is in UTC, which near midnight can differ by a
        // day from the local date.
        startUtcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat endFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
        SimpleDateFormat endFormatYes = new SimpleDateFormat("dd/MM/yyyy 12:00:00");
        SimpleDateFormat nowUtcFormat= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        SimpleDateFormat endUtcFormat= new SimpleDateFormat("yyyy-MM-dd'T'18:29:59'Z'");
        nowUtcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        endUtcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat startDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        // Has no pattern letters, so it always yields "12:00:00" for any date.
        SimpleDateFormat startTimeFormat = new SimpleDateFormat("12:00:00");
        Date date = new Date();
        // 86400000 ms is 24 hours, so date1 is this moment one day earlier.
        Date date1 = new Date(date.getTime()-86400000);
        // Default period: startFrom is the UTC date of date1 at 18:29:00Z and endTo is the current
        // instant in UTC; start and end are the local text forms.
        start = startFormat.format(date)+" AM";
        end = endFormat.format(date);
        startFrom = startUtcFormat.format(date1);
        endTo =  nowUtcFormat.format(date);
        startDisDate = startDateFormat.format(date);
        startDisTime =  startTimeFormat.format(date)+"AM";
        endDisDate = startDateFormat.format(date);
        endDisTime =  startTimeFormat.format(date)+"PM";

        startDate.setText(startDisDate);
        startTime.setText(startDisTime);
        endDate.setText(endDisDate);
        endTime.setText(endDisTime);

        // The picker buttons get click listeners only inside this callback, so they do nothing
        // until a radio button is first checked; each later change replaces those listeners and
        // their shared Calendar.
        selectPeriod.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Looks up the checked button from the group instead of using checkedId; the
                // branch below is chosen by this button's displayed text.
                selectedButton = (RadioButton) v.findViewById(selectPeriod.getCheckedRadioButtonId());

                if(selectedButton.getText().equals("Today")){

                    // Today: startFrom is the same as the default, but end becomes today with a
                    // fixed 12:00:00 PM and endTo becomes today's UTC date at a fixed 18:29:59Z
                    // rather than the current instant.
                    start =startFormat.format(date)+" AM";
                    startFrom = startUtcFormat.format(date1);
                    end = endFormatYes.format(date)+" PM";
                    endTo =  endUtcFormat.format(date);
                    startDate.setText(startDisDate);
                    startTime.setText(startDisTime);
                    endDate.setText(endDisDate);
                    endTime.setText(endDisTime);

                    startDate.setBackgroundColor(Color.BLACK);
                    startTime.setBackgroundColor(Color.BLACK);
                    endDate.setBackgroundColor(Color.BLACK);
                    endTime.setBackgroundColor(Color.BLACK);

                }
                else if(selectedButton.getText().equals("Yesterday")){

                    // 172800000 ms is 48 hours, so the UTC start date is two days back at
                    // 18:29:00Z, one day earlier than in the Today branch.
                    Date date2 = new Date(date.getTime()-172800000);
                    startFrom = startUtcFormat.format(date2);

                    // The same variable is reused for 24 hours back; end, endTo and the date
                    // labels all use yesterday's date.
                    date2 = new Date(date.getTime()-86400000);
                    start =startFormat.format(date2)+" AM";
                    endTo =  endUtcFormat.format(date2);
                    end = endFormat.format(date2);

                    String startDateText = startDateFormat.format(date2);
                    // The time labels still come from the fixed 12:00:00 pattern, so only the
                    // dates differ from the Today labels.
                    String startTimeText =  startTimeFormat.format(date)+"AM";
                    String endDateText = startDateFormat.format(date2);
                    String endTimeText =  startTimeFormat.format(date)+"PM";
                    startDate.setText(startDateText);
                    startTime.setText(startTimeText);
                    endDate.setText(endDateText);
                    endTime.setText(endTimeText);

                    startDate.setBackgroundColor(Color.BLACK);
                    startTime.setBackgroundColor(Color.BLACK);
                    endDate.setBackgroundColor(Color.BLACK);
                    endTime.setBackgroundColor(Color.BLACK);
                }
                else {

                    // Custom period: the labels return to placeholders, while start, end,
                    // startFrom and endTo keep their previous values until the pickers overwrite
                    // them.
                    startDate.setText("Data");
                    endDate.setText("Data");
                    startTime.setText("Hora");
                    endTime.setText("Hora");

                    startDate.setBackgroundColor(Color.BLACK);
                    startTime.setBackgroundColor(Color.BLACK);
                    endDate.setBackgroundColor(Color.BLACK);
                    endTime.setBackgroundColor(Color.BLACK);

                    startDate.setEnabled(true);
                    startTime.setEnabled(true);
                    endDate.setEnabled(true);
                    endTime.setEnabled(true);
                }

                // One Calendar per radio change, shared by all four pickers. Date picks set its
                // year, month and day, and the time dialogs open at its hour and minute, which
                // stay those of the radio change because no listener sets them.
                final Calendar myCalendar = Calendar.getInstance();

                final DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        myCalendar.set(Calendar.YEAR, year);
                        myCalendar.set(Calendar.MONTH, monthOfYear);
                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        // A date pick alone leaves startFrom unchanged; startFrom follows only
                        // after a start time is picked.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00'Z'");
                        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String myFormat = sdf.format(myCalendar.getTime());
                        // start now holds a bare dd/MM/yyyy date; the start-time listener appends
                        // the picked time to the date part of start, whichever form it holds.
                        pickedStartDate = myCalendar.getTime();
                        start =  sdf.format(myCalendar.getTime());
                        startDate.setText("Data");
                        startDate.setText(myFormat);
                    }

                };
                final TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener(){

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                        // Minutes are not zero-padded: hour 9 and minute 5 show "9:5" and build
                        // the date + " 9:5:00". The parser accepts the unpadded fields.
                        String myFormat = hourOfDay+":"+minute;
                        startTime.setText(myFormat);
                        pickStartTime = start.split(" ")[0] +" "+hourOfDay+":"+minute+":"+"00";
                        // The joined text is parsed in the device's default time zone and printed
                        // in UTC; with a default zone of UTC-3, a pick of 14:30 becomes 17:30:00Z
                        // on the same date.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        // If parsing fails, converted stays null and startFrom is set to null.
                        String converted = null;
                        try {
                            converted = utcFormat.format(sdf.parse(pickStartTime));
                        }
                        catch (ParseException pe) {
                        }
                        startFrom = converted;

                    }
                };
                startTime.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The last argument false opens the picker in 12-hour mode; the listener
                        // still receives hourOfDay in the 0–23 range.
                        new TimePickerDialog(getActivity(), startTimeListener, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), false).show();
                    }
                });

                // An end-date pick sets end to a bare dd/MM/yyyy, so endTo changes only after an
                // end time is picked.
                final DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        myCalendar.set(Calendar.YEAR, year);
                        myCalendar.set(Calendar.MONTH, monthOfYear);
                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                        String myFormat = sdf.format(myCalendar.getTime());
                        end = myFormat;
                        pickedEndDate = myCalendar.getTime();
                        endDate.setText(end);
                    }

                };
                final TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener(){

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                        String myFormat = hourOfDay+":"+minute;
                        endTime.setText(myFormat);

                        // Built the same way as the start time, from the date part of end, which
                        // the end-date listener sets.
                        pickEndTime = end.split(" ")[0] +" "+hourOfDay+":"+minute+":"+"00";
                        // Same local-to-UTC conversion as the start time; on a parse failure
                        // converted stays null and endTo becomes null.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String converted = null;
                        try {
                            converted = utcFormat.format(sdf.parse(pickEndTime));
                        } catch (ParseException e) {
                        }
                        Log.v("Data", converted);
                        endTo = converted;
                    }
                };
                endTime.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        new TimePickerDialog(getActivity(), endTimeListener, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), false).show();
                    }
                });

                // Both date pickers open on the shared Calendar's date, so after either pick the
                // other opens on that same day.
                startDate.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        new DatePickerDialog(getActivity(), startDateListener, myCalendar
                                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                    }
                });

                endDate.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        new DatePickerDialog(getActivity(), endDateListener, myCalendar
                                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                    }
                });
            }
        });

        // The Get listener is a field created with the fragment; it relies on dialog, which is
        // assigned earlier in this method.
        getButton.setOnClickListener(onClickListener);

        return v;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {

        dialog.dismiss();

        // Only the device id and the UTC strings are passed; the local start and end text and the
        // picked Date fields are not sent.
        Intent intent = new Intent(getActivity(), ReportActivity.class);
        intent.putExtra("deviceId", deviceId);
        intent.putExtra("start", startFrom);
        intent.putExtra("end", endTo);
        startActivity(intent);
    }
};
}
