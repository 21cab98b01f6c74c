/*
 * Shows the instructions string as the screen's only view, a TextView built in code with 48 pixels
 * of padding on each side.
 */
package com.zaltelio.devicefinder;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class InstructionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView instructions = new TextView(this);
        instructions.setPadding(48, 48, 48, 48);
        instructions.setText(R.string.instructions);
        setContentView(instructions);
    }
}
