/*
 * Shows one stored scan record selected by the s_no extra, opens its location in a map search, and
 * talks to a report server. onCreate fills the views through viewData. It then builds the report
 * request url from notes, client name, max depth, location split into lat and lon, and horizontal
 * range. An empty range selects the rotation endpoint and hides the range row; otherwise the
 * long-scan endpoint is used. The upload item sends that url with OkHttp while file_status is 0,
 * and a long enough reply marks the report ready. The download item then asks DownloadManager for
 * a zip named after the client.
 */
package com.example.geophinex_v5;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class backupViewReport extends AppCompatActivity {
    /**
     * Built once in onCreate from the field text at that moment, so later edits to the EditTexts
     * do not change the request.
     */
    String url = "";
    EditText client_name,notes,h_range;
    TextView id,time_stamp,min,max,tbhd,location;
    DataBaseHelper mydb;
    String H_Range,URL,location_aj,zip_file_name;
    TableRow tr_horiz_range;
    ProgressBar progress;
    /**
     * 0 means no report generated yet and 1 means ready. It is read from column 10 of the record
     * and written back through update_file_status.
     */
    int file_status = 0;
    /**
     * Set only by a successful upload request in this screen instance; together with file_status
     * it gates the download item.
     */
    public Boolean download_en = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_view_report);

        mydb = new DataBaseHelper(this);
        progress = findViewById(R.id.progressBar2);
        progress.setVisibility(View.GONE);

        id = findViewById(R.id.id1);
        time_stamp = findViewById(R.id.timeStamp1);
        min = findViewById(R.id.min_depth1);
        max = findViewById(R.id.max_depth1);
        tbhd = findViewById(R.id.tbhd1);
        location = findViewById(R.id.geolocation1);
        client_name = findViewById(R.id.name1);
        notes = findViewById(R.id.notes1);
        h_range = findViewById(R.id.h_range);
        tr_horiz_range = findViewById(R.id.tr_horiz_range);

        Intent intent = getIntent();
        // The s_no extra is required: getStringExtra returns null when it is absent, and toString
        // on that throws a NullPointerException.
        String data = intent.getStringExtra("s_no").toString();

        // Must run before the field reads below, since the name, notes, location, depth and range
        // all come from the loaded record.
        viewData(data);

        location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The whole location text is escaped into the query parameter, so the comma
                // between latitude and longitude is passed intact.
                String uri = "https://www.google.com/maps/search/?api=1&query="+Uri.encode(location.getText().toString());
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(intent);
            }
        });

        // zip_file_name starts as the raw client name; StartDownloading later swaps its spaces for
        // underscores.
        String C_Name = client_name.getText().toString();
        zip_file_name = client_name.getText().toString();
        H_Range = h_range.getText().toString();

        String S_Name = notes.getText().toString();
        String Location = location.getText().toString();
        String Depth = max.getText().toString();
        location_aj = Location;
        // The location must read "lat,lon". For example "12.5,77.6" gives lat "12.5" and lon
        // "77.6". With no comma (or no row found), lat is empty and lon is the whole text.
        String lat = Location.substring(0,Math.max(Location.indexOf(','),0));
        String lon = Location.substring(Location.indexOf(',')+1);

        // Every user value is passed through Uri.encode, so spaces, commas and ampersands in names
        // or notes cannot break the query string. The place parameter is always the fixed word
        // "Client".
        if(H_Range.equals("")){
            tr_horiz_range.setVisibility(View.GONE);
            url = System.getProperty("report.url", "http://203.0.113.10:1880")+"/wd_rx_tx_MFR?s_name="+Uri.encode(S_Name)+"&c_name="+Uri.encode(C_Name)+"&depth="+Uri.encode(Depth)+"&place="+"Client"+"&lat="+Uri.encode(lat)+"&lon="+Uri.encode(lon);
        }else{
            tr_horiz_range.setVisibility(View.VISIBLE);
            url = System.getProperty("report.url", "http://203.0.113.10:1880")+"/req_long_scan_MFR?s_name="+Uri.encode(S_Name)+"&c_name="+Uri.encode(C_Name)+"&depth="+Uri.encode(Depth)+"&place="+"Client"+"&lat="+Uri.encode(lat)+"&lon="+Uri.encode(lon)+"&h_range="+Uri.encode(H_Range);
        }
    }
    /**
     * Persists the in-memory status against the record whose id is shown in the id view.
     */
    public void update_file_status(){
        mydb.update_file_status(id.getText().toString(),Integer.toString(file_status));
    }
    public void viewData(String item){
        // Column indexes are fixed: 1 to 5 feed id, time stamp, min, max and tbhd, 6 is client
        // name, 7 location, 8 notes, 9 horizontal range and 10 file status. Column 0 is not read.
        Cursor res = mydb.getData(item);
        if(res.getCount() == 0)
        {
            res.close();
            showMessage("Error","Nothing found");
            return;
        }
        // Only the first matching row is shown, even if the query returns several.
        res.moveToPosition(0);
        id.setText(res.getString(1).toString());
        time_stamp.setText(res.getString(2).toString());
        min.setText(res.getString(3).toString());
        max.setText(res.getString(4).toString());
        tbhd.setText(res.getString(5).toString());
        location.setText(res.getString(7).toString());
        client_name.setText(res.getString(6).toString());
        notes.setText(res.getString(8).toString());
        h_range.setText(res.getString(9).toString());
        // Integer.parseInt throws NumberFormatException if the stored status is not a whole
        // number.
        file_status = Integer.parseInt(res.getString(10).toString());
        res.close();
        // Writes back the status just read, so the database value is unchanged here.
        update_file_status();
    }
    /**
     * Inserts the current view contents as a new row, passing client name before location in the
     * same order the columns are read in viewData.
     */
    public void AddData(){
        boolean flag = mydb.insertData(id.getText().toString(),time_stamp.getText().toString(),min.getText().toString(),max.getText().toString(),tbhd.getText().toString(),client_name.getText().toString(),location.getText().toString(),notes.getText().toString(),h_range.getText().toString());
        if(flag)
        {
            Toast.makeText(this,"Data Inserted",Toast.LENGTH_LONG).show();
        }else
        {
            Toast.makeText(this,"Data not Inserted",Toast.LENGTH_LONG).show();
        }
    }
    public boolean onCreateOptionsMenu (Menu menu){//inflates the menu to the main activity
        getMenuInflater().inflate(R.menu.bkp_report_menu,menu);
        return true;
    }
    /**
     * Sends a HEAD request and returns true only for status 200; any exception returns false.
     * setFollowRedirects is static, so it turns off redirects for every HttpURLConnection in the
     * process. Because it performs network I/O, calling it on the main thread throws
     * NetworkOnMainThreadException.
     */
    public static boolean existsurl(String URLName){
        try {
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con =
                    (HttpURLConnection) new URL(URLName).openConnection();
            con.setRequestMethod("HEAD");
            return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    // Only checks that the URL is well-formed
    public static boolean exists(String URLName){
        // Returns false only when the URL constructor throws, for example for a missing or unknown
        // protocol.
        boolean result = false;
        try {
            new URL(URLName);
            result = true;
        }
        catch (Exception e) {}
        return result;
    }
    public boolean onOptionsItemSelected (MenuItem item){ //for menu selection
        switch (item.getItemId()){
            case R.id.backup:
                Intent i = new Intent(this,backup.class);
                startActivity(i);
                break;
            case R.id.report:
                Intent i2 = new Intent(this,report.class);
                startActivity(i2);
                break;
            case R.id.upload:
                try {
                    // The request is sent only while no report is recorded; otherwise the user is
                    // told the file already exists.
                    if (file_status == 0) {
                        run_request();
                    } else {
                        Toast.makeText(this, "File Existed", Toast.LENGTH_SHORT).show();
                    }
                }catch(IOException e){
                    e.printStackTrace();
                }
                break;
            case R.id.download:
                // Download is allowed if this screen's request succeeded or the stored record is
                // already marked ready.
                if(download_en || file_status==1){
                    StartDownloading();
                }
                else{
                    Toast.makeText(this, "Request Failed", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.control:
                Toast.makeText(this,"Control Activity",Toast.LENGTH_SHORT).show();
                Intent i22 = new Intent(this,MainActivity.class);
                startActivity(i22);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    public void showMessage(String title, String Message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(title);
        builder.setMessage(Message);
        builder.show();
    }
    public void StartDownloading(){
        String profile_name,url,tempTitle;
        // Example: client "Site A" with an empty range becomes "Site_A", giving the title
        // "Site_A_Rotation_profile.zip" and the server path ending in /wd_rx_tx_MFR/Site_A.zip.
        // The replacement also updates the field, and repeating it changes nothing.
        if(H_Range.equals("")){
            zip_file_name = zip_file_name.replace(" ","_");
            profile_name = zip_file_name+"_Rotation_profile";
            tempTitle = profile_name+".zip";
            url = System.getProperty("download.url", "http://203.0.113.10")+"/GeoPhinex/wd_rx_tx_MFR/"+zip_file_name+".zip";
        }else{
            zip_file_name = zip_file_name.replace(" ","_");
            profile_name = zip_file_name+"_Long_Range_profile";
            tempTitle = profile_name+".zip";
            url = System.getProperty("download.url", "http://203.0.113.10")+"/GeoPhinex/long_scan_MFR/"+zip_file_name+".zip";
        }
        DownloadFile(url,tempTitle);
    }
    /**
     * Queues the file with the system DownloadManager, which saves it under tempTitle in the
     * public Downloads folder. The download shows a notification and may use mobile or Wi-Fi
     * networks. The returned download id is not kept.
     */
    public void DownloadFile(String url,String tempTitle){
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(url));
        request.setTitle(tempTitle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        }
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, tempTitle);
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        request.setMimeType("application/zip");
        request.allowScanningByMediaScanner();
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE |DownloadManager.Request.NETWORK_WIFI);
        manager.enqueue(request);
    }
    void run_request() throws IOException {
        // A fresh client is built per call, and enqueue returns at once; the callbacks below run
        // on an OkHttp background thread.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Callbacks run off the UI thread, so the Toast is posted to it
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(backupViewReport.this, "Failed to call the URL", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // UI work is executed inside runOnUiThread()
                if(response.isSuccessful()){
                    // The body is read here on the background thread, before switching to the UI
                    // thread.
                    final String res = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Integer res_len = res.length();
                            Log.d("dbg",res_len.toString());
                            // Any reply longer than 5 characters counts as a finished report. A
                            // 12-character reply marks the record 1 and enables download; a
                            // 3-character one stores 0 and disables it.
                            if(res_len>5){
                                Toast.makeText(backupViewReport.this, "Report File Ready", Toast.LENGTH_SHORT).show();
                                file_status = 1;
                                update_file_status();
                                download_en = true;
                            }else {
                                Toast.makeText(backupViewReport.this, "Error on Request; Some parameter missing", Toast.LENGTH_SHORT).show();
                                file_status = 0;
                                update_file_status();
                                download_en = false;
                            }
                            // After the database write, the in-memory status returns to 0, so
                            // upload stays available in this screen while download_en alone keeps
                            // download enabled.
                            file_status = 0;
                        }
                    });
                }else{
                    response.close();
                    // The exception passed here is not shown; only the generic failure toast
                    // appears.
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });
    }
}
