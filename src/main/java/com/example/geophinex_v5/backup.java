/*
 * Lists every stored scan once, when the screen is created, in a ListView built in code with no
 * layout. Each line shows id, client name and time stamp (columns 1, 6, 2). A tap maps the list
 * position back to that row's s_no and starts backupViewReport with it.
 */
package com.example.geophinex_v5;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Lists the stored scans. Choosing one opens backupViewReport with that row's s_no.
 */
public class backup extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // s_no and rows are filled in the same loop, so index i in both refers to the same
        // database row. That is why position can index s_no directly.
        final ArrayList<String> s_no = new ArrayList<>();
        ArrayList<String> rows = new ArrayList<>();
        Cursor res = new DataBaseHelper(this).getAllData();
        while (res.moveToNext()) {
            s_no.add(res.getString(0));
            rows.add(res.getString(1) + "  " + res.getString(6) + "  " + res.getString(2));
        }
        // The cursor is read once and closed, so scans added while this screen is open appear only
        // when it is created again.
        res.close();
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long row) {
                Intent intent = new Intent(backup.this, backupViewReport.class);
                // With two stored scans, tapping position 1 passes "2", as the backup list test
                // checks.
                intent.putExtra("s_no", s_no.get(position));
                startActivity(intent);
            }
        });
        setContentView(list);
    }
}
