/*
 * Runs a four-direction remote control screen that talks to a device over HTTP. Each of the four
 * buttons, a recognised voice word, or the refresh menu item builds a URL from the device.url
 * system property (or its built-in default) plus a path, and hands it to a new LongOperation. That
 * task shows the progress bar, sends an empty body to the URL and reads the reply on a background
 * thread. Back on the UI thread, it parses the reply as JSON and toasts based on its status field.
 * A text-to-speech engine created in onCreate announces voice commands and is released in
 * onDestroy.
 */
package com.example.geophinex_v5;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives the device at device.url (default http://192.168.4.1): each button, voice command or
 * refresh sends one HTTP request, and the JSON reply's "status" field is checked.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Shared by every LongOperation: each one makes it visible in onPreExecute and hides it in
     * onPostExecute.
     */
    ProgressBar progress;
    Button btn_left,btn_up,btn_down,btn_right;
    /**
     * Holds the most recently built request URL; each command overwrites it before passing it to
     * execute.
     */
    String URL;
    /**
     * True only during the 3-second window after a first back press; onBackPressed reads it to
     * decide whether to finish.
     */
    private Boolean exit = false;
    private TextToSpeech mTTS;
    private ImageView imageView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        imageView = findViewById(R.id.imageView);

        // The same LayoutParams object is captured by the delayed runnable below, which mutates
        // its width and reapplies it.
        final ViewGroup.LayoutParams params = imageView.getLayoutParams();

        btn_left = findViewById(R.id.btn_left);
        btn_up = findViewById(R.id.btn_up);
        btn_down = findViewById(R.id.btn_down);
        btn_right = findViewById(R.id.btn_right);

        progress = findViewById(R.id.progressBar);
        progress.setVisibility(View.GONE);

        // Engine start-up is asynchronous, so onInit reports success later. A missing or
        // unsupported language only produces a toast, and mTTS is still used for speak calls
        // afterwards.
        mTTS = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status==TextToSpeech.SUCCESS){
                    int result = mTTS.setLanguage(Locale.getDefault());
                    if(result==TextToSpeech.LANG_MISSING_DATA ||
                            result==TextToSpeech.LANG_NOT_SUPPORTED){
                        Toast.makeText(MainActivity.this,"Language not Supported",Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(MainActivity.this,"TTS Enabled",Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(MainActivity.this,"TTS Initialization has failed",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The Handler is created on the main thread, so the runnable also runs on it and may
        // change the layout directly.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Shrink the image after 1s
                params.width = 1;
                imageView.setLayoutParams(params);
            }
        }, 1000);
        // The activity is the single listener for all four buttons; onClick tells them apart by
        // view id.
        btn_left.setOnClickListener(this);
        btn_up.setOnClickListener(this);
        btn_down.setOnClickListener(this);
        btn_right.setOnClickListener(this);
    }
    @Override
    protected void onDestroy() {
        // Releases the speech engine's resources before the activity is torn down.
        mTTS.shutdown();
        super.onDestroy();
    }
    /**
     * Starts the system speech recognizer with request code 10, which onActivityResult checks for.
     * The resolveActivity test avoids starting an intent that no installed app can handle; without
     * it, startActivityForResult would throw ActivityNotFoundException.
     */
    public void GetSpeachInput (View view){
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        if(intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent,10);
        } else {
            Toast.makeText(this,"Your device doesnt support Speach Input",Toast.LENGTH_SHORT).show();
        }
    }
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 10) {
            if(resultCode == RESULT_OK && data != null) {
                // The recognizer returns candidate phrases ordered by confidence, and only the
                // first is used. It is compared with equals, so the match is exact and
                // case-sensitive: "up" matches, but "Up" or "go up" fall through to "Try Again".
                ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                String result_str = result.get(0);
                // Voice words map to paths: "home" sends /left and "enter" sends /right, while
                // "up" and "down" send their own names. QUEUE_FLUSH drops any speech still queued
                // so only the latest confirmation is heard.
                if(result_str.equals("home")){
                    URL = System.getProperty("device.url", "http://192.168.4.1") + "/left";
                    new LongOperation().execute(URL);
                    Toast.makeText(this,"Home Executed",Toast.LENGTH_SHORT).show();
                    mTTS.speak("Home Button Executed",TextToSpeech.QUEUE_FLUSH,null);
                }else if(result_str.equals("up")){
                    URL = System.getProperty("device.url", "http://192.168.4.1") + "/up";
                    new LongOperation().execute(URL);
                    Toast.makeText(this,"Up Executed",Toast.LENGTH_SHORT).show();
                    mTTS.speak("Up Button Executed",TextToSpeech.QUEUE_FLUSH,null);
                }else if(result_str.equals("down")){
                    URL = System.getProperty("device.url", "http://192.168.4.1") + "/down";
                    new LongOperation().execute(URL);
                    Toast.makeText(this,"Down Executed",Toast.LENGTH_SHORT).show();
                    mTTS.speak("Down Button Executed",TextToSpeech.QUEUE_FLUSH,null);
                }else if(result_str.equals("enter")){
                    URL = System.getProperty("device.url", "http://192.168.4.1") + "/right";
                    new LongOperation().execute(URL);
                    Toast.makeText(this,"Enter Executed",Toast.LENGTH_SHORT).show();
                    mTTS.speak("Enter Button Executed",TextToSpeech.QUEUE_FLUSH,null);
                }else{
                    // An unrecognised word sends no request; it only asks the user to speak again.
                    mTTS.speak("Try Again",TextToSpeech.QUEUE_FLUSH,null);
                }
            }
        }
    }
    public void onClick (View view){
        // Clicks from any view other than the four buttons match no case and are ignored.
        switch (view.getId()){
            case R.id.btn_left:
                URL = System.getProperty("device.url", "http://192.168.4.1") + "/left";
                new LongOperation().execute(URL);
                break;
            case R.id.btn_up:
                URL = System.getProperty("device.url", "http://192.168.4.1") + "/up";
                new LongOperation().execute(URL);
                break;
            case R.id.btn_down:
                URL = System.getProperty("device.url", "http://192.168.4.1") + "/down";
                new LongOperation().execute(URL);
                break;
            case R.id.btn_right:
                URL = System.getProperty("device.url", "http://192.168.4.1") + "/right";
                new LongOperation().execute(URL);
                break;
        }
    }
    /**
     * Returning true makes the inflated menu visible.
     */
    public boolean onCreateOptionsMenu (Menu menu){//inflates the menu to the main activity
        getMenuInflater().inflate(R.menu.main_menu,menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Uses a double-press to exit. The first press arms exit and schedules it to clear after
        // 3000 ms; a second press inside that window finishes the activity. For example, presses
        // at 0 s and 2 s exit, while a press at 4 s counts as a new first press.
        if(exit) {
            finish();
        }else{
            Toast.makeText(this, "Press Back again to Exit.",Toast.LENGTH_SHORT).show();
            exit = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);
        }
    }

    /**
     * Each known item is handled, and then the call still falls through to the superclass result.
     * The "control" item only shows a toast because this screen already is the control screen.
     */
    public boolean onOptionsItemSelected (MenuItem item){ //for menu selection
        switch (item.getItemId()){
            case R.id.control:
                Toast.makeText(this,"Control Activity",Toast.LENGTH_SHORT).show();
                break;
            case R.id.ic_refresh:
                // Refresh requests the device root path; a reply whose status is "Connected"
                // produces the success toast in onPostExecute.
                URL = System.getProperty("device.url", "http://192.168.4.1") + "/";
                new LongOperation().execute(URL);
                break;
            case R.id.location:
                Intent i22 = new Intent(this,py_req.class);
                startActivity(i22);
                break;
            case R.id.backup:
                Intent i2 = new Intent(this,backup.class);
                startActivity(i2);
                break;
            case R.id.report:
                Intent i = new Intent(this,report.class);
                startActivity(i);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    //Pending Operations
    private class LongOperation extends AsyncTask<String, Void, Void> {
        private String Error = null;
        /**
         * Written as the request body. Calling setDoOutput(true) on an HTTP connection makes it
         * send a POST, so each command is a POST with an empty body.
         */
        String data = "";
        private String Content;
        @Override
        protected void onPreExecute() {
            progress.setVisibility(View.VISIBLE);
        }
        // Call after onPreExecute method
        @Override
        protected Void doInBackground(String... urls) {
            // Stays null if the request fails before the response stream is opened.
            BufferedReader reader = null;
            // Send data
            try {
                // Defined URL  where to send data
                URL url = new URL(urls[0]);
                // Send POST data request
                URLConnection conn = url.openConnection();
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();
                // Get the server response
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // Collects the whole reply; the appended newlines do not affect JSON parsing.
                StringBuilder sb = new StringBuilder();
                String line = null;
                // Read Server Response
                while((line = reader.readLine()) != null) {
                    // Append server response in string
                    sb.append(line + "\n");
                }
                Content = sb.toString();
            }
            catch(Exception ex) {
                // A non-null Error tells onPostExecute to report "Not Connected!!!" instead of
                // parsing Content.
                Error = ex.getMessage();
            }
            finally {
                // If the request failed before reader was assigned, reader is null; the exception
                // this throws is swallowed here along with any close failure.
                try {
                    reader.close();
                }
                catch(Exception ex) {}
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void unused) {
            // Runs on the UI thread. Only a status of exactly "Connected" gives a message. Valid
            // JSON with any other status, or without the field (optString returns ""), shows
            // nothing. A reply that is not a JSON object shows "Incorrect JSON".
            String data = "";
            if (Error != null) {
                Toast.makeText(getApplicationContext(), "Not Connected!!!", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    JSONObject jsondata = new JSONObject(Content);
                    data = jsondata.optString("status");
                    if(data.equals("Connected")) {
                        Toast.makeText(getApplicationContext(), "Successfully Connected with GeoPhinex", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Incorrect JSON", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
            // Reached on every path, so the bar is hidden whether the request succeeded, failed or
            // returned bad JSON.
            progress.setVisibility(View.GONE);
        }
    }
}
