/*
 * Fills the form from the saved preferences. On a click it normalises and checks the input, saves
 * it, drops any earlier session in MainApplication and asks for a fresh one. Success marks the app
 * authenticated and replaces this screen with MainActivity; failure leaves the form open with a
 * toast.
 */
package com.privalio.gpstracking;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/** Server URL, e-mail and password; a good login opens the map. */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final EditText url = (EditText) findViewById(R.id.url);
        final EditText email = (EditText) findViewById(R.id.email);
        final EditText password = (EditText) findViewById(R.id.password);
        // Only the URL and e-mail are restored, so the password field always starts empty; a
        // missing key gives null, which leaves the field blank.
        url.setText(preferences.getString("url", null));
        email.setText(preferences.getString("email", null));

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trailing slashes are removed because MainApplication appends one for the base
                // URL; " a.b/c// " becomes "a.b/c".
                String server = url.getText().toString().trim().replaceAll("/+$", "");
                String user = email.getText().toString().trim();
                String secret = password.getText().toString();
                if (server.isEmpty() || user.isEmpty() || secret.isEmpty()) {
                    Toast.makeText(LoginActivity.this, "Preencha o servidor, o e-mail e a senha", Toast.LENGTH_LONG).show();
                    return;
                }
                // Saved before the login starts, because MainApplication reads the credentials
                // from these preferences; apply() updates the in-memory values at once.
                preferences.edit().putString("url", server).putString("email", user).putString("password", secret).apply();
                MainApplication application = (MainApplication) getApplication();
                // Without this, a session that is already held would be handed back unchanged and
                // the new credentials would never be tried.
                application.removeService();
                application.getServiceAsync(new MainApplication.GetServiceCallback() {
                    @Override
                    public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                        preferences.edit().putBoolean("authenticated", true).apply();
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        finish();
                    }

                    @Override
                    public boolean onFailure() {
                        Toast.makeText(LoginActivity.this, "Falha no login: verifique o servidor, o e-mail e a senha", Toast.LENGTH_LONG).show();
                        return true;
                    }
                });
            }
        });
    }
}
