/*
 * Dialog for sending one command to a device. On creation it asks the web service for the command
 * types the device accepts and fills a spinner with them. Each row shows a translated name and
 * carries the raw type as its view tag. Choosing the type "custom" shows a free-text field. The
 * send button builds a Command from the device id, the tagged type and, for custom, that text as
 * "data", then posts it and shows a toast on success.
 */
package com.privalio.gpstracking;

import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.privalio.gpstracking.Model.Command;
import com.privalio.gpstracking.Model.CommandType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class SendDeviceCommand extends DialogFragment {

    private Spinner commandsSpinner;
    private View sendButton;
    private EditText customCommand;

    /**
     * Argument key; its value must be a decimal string, and Long.parseLong throws
     * NumberFormatException if it is missing or not numeric.
     */
    public static final String EXTRA_DEVICE_ID = "deviceID";

    /**
     * Maps server command type keys to string resources; any type not listed is shown by its raw
     * key.
     */
    private static Map<String, Integer> i10nMapping = new HashMap<>();

    static {
        i10nMapping.put("alarmArm", R.string.command_alarm_arm);
        i10nMapping.put("alarmDisarm", R.string.command_alarm_disarm);
        i10nMapping.put("engineStop", R.string.command_engine_stop);
        i10nMapping.put("engineResume", R.string.command_engine_resume);
        i10nMapping.put("positionPeriodic", R.string.command_position_periodic);
        i10nMapping.put("custom", R.string.commmand_custom);
    }

    public SendDeviceCommand() {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_send_device_command, container, false);

        commandsSpinner = (Spinner) v.findViewById(R.id.commands);
        sendButton = v.findViewById(R.id.button_send);
        customCommand = (EditText) v.findViewById(R.id.custom_command);


        // Parsed once and captured by the send listener, so every command goes to the device this
        // dialog was opened for.
        final long deviceId = Long.parseLong(getArguments().getString(EXTRA_DEVICE_ID));

        ((MainApplication) getActivity().getApplication()).getService().getCommandTypes(deviceId).enqueue(new WebServiceCallback<List<CommandType>>(getActivity()) {
            // Runs when the type list arrives, after onCreateView has returned; until then the
            // spinner has no adapter.
            @Override
            public void onSuccess(Response<List<CommandType>> response) {
                // The dialog may have been closed before the types arrived.
                if (getActivity() == null) {
                    return;
                }
                // Each type keeps its raw key for sending and gets a display name from
                // getI10nString.
                List<CommandTypeDataHolder> commandTypeDataHolders = new ArrayList<CommandTypeDataHolder>();
                List<CommandType> commandTypes = response.body();
                for (CommandType commandType : commandTypes) {
                    String name = getI10nString(commandType.getType());
                    CommandTypeDataHolder dataHolder = new CommandTypeDataHolder(commandType.getType(), name);
                    commandTypeDataHolders.add(dataHolder);
                }
                commandsSpinner.setAdapter(new CommandTypeAdapter(commandTypeDataHolders));
            }
        });

        commandsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The type comes from the selected row's tag, set in CommandTypeAdapter.getView,
                // not from the adapter item.
                String commandType = (String) commandsSpinner.getSelectedView().getTag();
                if (commandType.equals("custom")) {
                    customCommand.setVisibility(View.VISIBLE);
                } else {
                    customCommand.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Nothing is picked until the command types have loaded.
                if (commandsSpinner.getSelectedView() == null) {
                    return;
                }
                Command command = new Command();
                command.setDeviceId(deviceId);

                // The tag is the raw type key, never the translated name, so the server receives
                // the key it sent.
                String type = (String) commandsSpinner.getSelectedView().getTag();

                // Only the custom type carries a "data" value; other types are sent with just the
                // device id and type.
                if (type.equals("custom")) {
                    String commandData = customCommand.getText().toString();
                    command.set("data", commandData);
                }
                command.setType(type);

                ((MainApplication) getActivity().getApplication()).getService().sendCommand(command).enqueue(new WebServiceCallback<Command>(getActivity()) {
                    @Override
                    public void onSuccess(Response<Command> response) {
                        // On success the custom text is cleared; the spinner selection stays as it
                        // was.
                        customCommand.setText(null);
                        Toast.makeText(getActivity(), "Comando enviado", Toast.LENGTH_LONG).show();
                    }
                });

            }
        });

        return v;
    }

    /**
     * Returns the translated name for a mapped type. An unmapped type, or a mapped resource that
     * cannot be found (logged as a warning), falls back to the raw type key.
     */
    private String getI10nString(String type) {
        Integer resourceId = i10nMapping.get(type);
        if (resourceId != null) {
            try {
                return getActivity().getResources().getText(resourceId).toString();
            } catch (Resources.NotFoundException e) {
                Log.w(SendDeviceCommand.class.getSimpleName(), e);
            }
        }
        return type;
    }

    /**
     * Binds each holder's name into text1 and sets its type as the view tag; that tag is what the
     * selection and send listeners read.
     */
    class CommandTypeAdapter extends ArrayAdapter<CommandTypeDataHolder> {
        CommandTypeAdapter(List<CommandTypeDataHolder> list) {
            super(getActivity(), R.layout.support_simple_spinner_dropdown_item, android.R.id.text1, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            CommandTypeDataHolder dataHolder = getItem(position);
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setText(dataHolder.name);
            view.setTag(dataHolder.type);
            return view;
        }
    }


    /**
     * Pairs the raw type key with its display name; toString returns the name, which ArrayAdapter
     * shows in the dropdown rows.
     */
    class CommandTypeDataHolder {
        private String type;
        private String name;

        public CommandTypeDataHolder(String type, String name) {
            this.type = type;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

}
