/*
 * Runs a two-page tutorial. The next button hides the first page and shows the second. The start
 * button and the back key both store TutorialCompleted = true in the private "tutorial"
 * preferences, which are separate from the default preferences SettingsManager uses. A third
 * button opens a web page through the system's view handler.
 */
package com.evribex.md;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

public class TutorialActivity extends Activity {
    private Button mNextButton;
    private Button mStartButton;
    private ConstraintLayout mFirstScreen;
    private ConstraintLayout mSecondScreen;
    private Button mStoreButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        mNextButton = findViewById(R.id.tutorial_next_button);
        mStartButton = findViewById(R.id.tutorial_start_button);

        mFirstScreen = findViewById(R.id.tutorial_first_screen);
        mSecondScreen = findViewById(R.id.tutorial_second_screen);
        mStoreButton = findViewById(R.id.tutorial_open_site);


        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both pages are in one layout, so moving forward only swaps their visibility and
                // no new activity is started.
                mFirstScreen.setVisibility(View.GONE);
                mSecondScreen.setVisibility(View.VISIBLE);
            }
        });

        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // apply() writes in the background, so calling finish() right after it does not
               // lose the flag.
               SharedPreferences preferences = getSharedPreferences("tutorial", Context.MODE_PRIVATE);
               SharedPreferences.Editor editor = preferences.edit();
               editor.putBoolean("TutorialCompleted", true);
               editor.apply();
               finish();
            }
        });

        mStoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_VIEW with an http URI lets the system choose which installed app shows
                // the page.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.detector-shop.example/Catalog"));
                TutorialActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed(){
        // The flag is also set when the user leaves with back, so the tutorial counts as done even
        // if the start button is never pressed.
        super.onBackPressed();
        SharedPreferences preferences = getSharedPreferences("tutorial", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("TutorialCompleted", true);
        editor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
