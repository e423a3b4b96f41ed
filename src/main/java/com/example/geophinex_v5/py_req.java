package com.example.geophinex_v5;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The location screen, opened from the control screen's menu; it shows its title only.
 */
public class py_req extends AppCompatActivity {
}
