package com.example.geophinex_v5;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The report screen, opened from the menus; it shows its title only.
 */
public class report extends AppCompatActivity {
}
