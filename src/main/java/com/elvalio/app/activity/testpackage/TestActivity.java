/*
 * Reads text typed into a single-line box and speaks it aloud through one shared TextToSpeech
 * engine, in US English or in the locSpanish locale depending on the button pressed. onCreate
 * builds the engine and wires both buttons. Each handler toasts the text, switches the engine's
 * language, then speaks. Because the language is set on every press, the last button pressed
 * decides the voice. onPause stops any speech in progress and onDestroy shuts the engine down.
 */
package com.elvalio.app.activity.testpackage;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.kit.development.DebugLog;

import java.util.Locale;

public class TestActivity extends BaseActivity {

  private TextToSpeech tts;
  private Button speakButton;
  private Button speakSpanishButton;
  private EditText textBox;
  private String textToSpeech;
  /**
   * The Spanish button passes this locale to setLanguage, built from the codes exactly as given.
   */
  Locale locSpanish = new Locale("spa", "MEX");

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    DebugLog.sendFullReport(getApplicationContext());
    
    setContentView(R.layout.text_to_speech_testing);
    tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
      @Override
      public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
          // US English is the starting language; a missing-data or unsupported result is only
          // logged, and the buttons stay enabled.
          int result = tts.setLanguage(Locale.US);
          if (result == TextToSpeech.LANG_MISSING_DATA
              || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            Log.e("TTS", "This Language is not supported");
          }
        }
        else
          Log.e("TTS", "Initilization Failed!");

      }

    });
    speakButton = (Button) findViewById(R.id.tts_speak_local_language_button);
    speakSpanishButton = (Button) findViewById(R.id.tts_speak_spanish_button);
    textBox = (EditText) findViewById(R.id.tts_text_box);
    textBox.setHint("type whatever you want...");
    textBox.setSingleLine(true);

    speakButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        onSpeakLocalLangButton();
      }

    });

    speakSpanishButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onSpeakSpanishButton();
      }
    });
  }

  // from keyboard user input type text in viewbox speech out text in Spanish
  private void onSpeakSpanishButton() {
    // show text user entered in box
    textToSpeech = textBox.getText().toString();
    Toast.makeText(getApplicationContext(), textToSpeech, Toast.LENGTH_SHORT).show();
    tts.setLanguage(locSpanish);
    // QUEUE_FLUSH drops anything still queued or being spoken, so a second press interrupts the
    // first instead of waiting behind it.
    tts.speak(textToSpeech, TextToSpeech.QUEUE_FLUSH, null);
  }

  // from user input type text in view box Speech out text in local language

  private void onSpeakLocalLangButton() {
    // show text user entered in box
    textToSpeech = textBox.getText().toString();
    Toast.makeText(getApplicationContext(), textToSpeech, Toast.LENGTH_SHORT).show();
    tts.setLanguage(Locale.US);
    tts.speak(textToSpeech, TextToSpeech.QUEUE_FLUSH, null);

  }

  @Override
  public void onPause() {
    // stop halts current speech; the engine is released in onDestroy.
    if (tts != null) {
      tts.stop();

    }
    super.onPause();
  }

  @Override
  public void onDestroy() {
    if (tts != null) {
      // shutdown releases the engine's resources, so tts must not be used after this point.
      tts.shutdown();
    }
    super.onDestroy();
  }

}
