/*
 * Builds spoken workout alerts by appending named clip components to a VoiceMessage in the order
 * they should be heard. Every number passes through the integer splitter, which breaks it into
 * thousands, hundreds, tens and singles clips; the float, time and stat helpers all reuse it.
 * Times are split into hours, minutes and seconds, and each two-digit part goes through the
 * single-component helper. A flag switches times between a worded form with unit words and a clock
 * form padded with Oh clips. Distance reads the Profile to choose mile or kilometer words.
 */
package com.elvalio.app.voice;

import android.content.Context;

import java.math.BigDecimal;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.targetzones.TargetHeartZone;

/**
 * Holds no state beyond the log tag, so the static methods can be chained in any order on one
 * message to build an alert.
 */
public class VoiceUtil {

    private static final String TAG = "VoiceUtil";

    //return value is true if the BPM range was added, else false
    public static boolean voiceAlertAddEnteredZoneToMessage(VoiceMessage message, TargetHeartZone zone, int zoneNumber, boolean zoneNumberPlural, boolean addRange) {
        // The zone number is added as one clip holding its decimal text, e.g. zone 3 adds "3",
        // rather than going through the integer splitter.
        String zonestr = zoneNumber+"";
        
        message.addClipComponent("Entering");
        message.addClipComponent("Zone");
        if(zonestr != null) { message.addClipComponent(zonestr); }
        if(addRange) {
            // BPM limits are truncated to int. With zoneNumberPlural set the limits swap places,
            // so a 120 to 150 zone reads From 150 To 120.
            int minBPM = (int)zone.getMinBPM();
            int maxBPM = (int)zone.getMaxBPM();
            message.addClipComponent("From");
            voiceAlertAddIntegerComponentToMessage(message, zoneNumberPlural ? maxBPM : minBPM, false);
            message.addClipComponent("To");
            voiceAlertAddIntegerComponentToMessage(message, zoneNumberPlural ? minBPM : maxBPM, false);
            // The result always equals addRange, telling the caller whether the range clips were
            // added.
            return true;
        }
        return false;
    }
    
    
    /**
     * Calories use the Hundred word, so 250 reads Calories 2 Hundred 50 instead of 2 50.
     */
    public static void voiceAlertAddCaloriesComponentToMessage(VoiceMessage message, int calories, boolean enabled) {
        if(!enabled) return;
        message.addClipComponent("Calories");
        voiceAlertAddIntegerComponentToMessage(message, calories, true);
        
    }


    /**
     * One decimal place is spoken and extra digits are truncated, so 12.7 reads CaloriesPerMinute
     * 12 Point 7.
     */
    public static void voiceAlertAddCaloriesPerMinuteComponentToMessage(VoiceMessage message, float caloriesPerMinute, boolean enabled) {
        if(!enabled) return;
        message.addClipComponent("CaloriesPerMinute");
        voiceAlertAddFloatComponentToMessage(message, caloriesPerMinute, false, 1);
    }


    /**
     * Without the Hundred word a heart rate of 145 reads Heartrate 1 40 5.
     */
    public static void voiceAlertAddHeartrateComponentToMessage(VoiceMessage message, int heartrate, boolean enabled) {
        if(!enabled) return;
        message.addClipComponent("Heartrate");
        voiceAlertAddIntegerComponentToMessage(message, heartrate, false);
    }


    /**
     * Once enabled, calories are added first; calories per minute follow only with endInZone, and
     * heart rate only with includeHeartRate.
     */
    public static void voiceAlertAddFullHeartStatsComponentToMessage(VoiceMessage message, int calories, int elapsedTime, int heartrate, float caloriesPerMinute, boolean endInZone, boolean includeHeartRate, boolean enabled) {
        if(!enabled) return;
        voiceAlertAddCaloriesComponentToMessage(message, calories, enabled);
        if(endInZone) {
            voiceAlertAddCaloriesPerMinuteComponentToMessage(message, caloriesPerMinute, enabled);
        }
        if(includeHeartRate) {
            voiceAlertAddHeartrateComponentToMessage(message, heartrate, enabled);
        }
    }



    /**
     * avgPace is in seconds and is read in clock form, e.g. 425 gives Average Pace 7 Oh 5.
     */
    public static void voiceAlertAddAvgPaceComponentToMessage(VoiceMessage message, int avgPace, float distanceMeters, boolean endInZone) {
        message.addClipComponent("Average");
        message.addClipComponent("Pace");
        DebugLog.i(TAG,"voiceAlertAddAvgPaceComponentToMessage: " + avgPace);
        voiceAlertAddTimeComponentToMessage(message, avgPace, true, false);
        
    }

    /**
     * Same clock reading as the average pace, without the Average clip.
     */
    public static void voiceAlertAddCurrentPaceComponentToMessage(VoiceMessage message, int pace, float distanceMeters, boolean endInZone) {
        message.addClipComponent("Pace");
        DebugLog.i(TAG,"voiceAlertAddCurrentPaceComponentToMessage: " + pace);
        voiceAlertAddTimeComponentToMessage(message, pace, true, false);
        
    }

    /**
     * One decimal place, truncated, so 8.79 reads Speed 8 Point 7.
     */
    public static void voiceAlertAddCurrentSpeedComponentToMessage(VoiceMessage message, float currentSpeed) {
        message.addClipComponent("Speed");
        voiceAlertAddFloatComponentToMessage(message, currentSpeed, true, 1);
    }

    public static void voiceAlertAddAvgSpeedComponentToMessage(VoiceMessage message, float speed){
        message.addClipComponent("Average");
        message.addClipComponent("Speed");
        voiceAlertAddFloatComponentToMessage(message, speed, true, 1);
    }
    

    public static void voiceAlertAddWattsComponentToMessage(VoiceMessage message, int watts) {
        message.addClipComponent("Watts");
        voiceAlertAddIntegerComponentToMessage(message, watts, true);
    }

    /**
     * The value is spoken with two decimals before the unit, e.g. 2.5 reads 2 Point 5 0 Miles. The
     * singular word is used only when the value is exactly 1.0.
     */
    public static void voiceAlertAddDistanceComponentToMessage(Context context, VoiceMessage message, float distanceMeters) {
        voiceAlertAddFloatComponentToMessage(message, distanceMeters, true, 2);
        
        if(Profile.getInstance(context).isUnitOfMeasureStandard()) {
            //miles
           message.addClipComponent(distanceMeters == 1.0f ? "Mile" : "Miles");
        } else {
            //kilometers
            message.addClipComponent(distanceMeters == 1.0f ? "Kilometer" : "Kilometers");
        }
    }


    /**
     * Speaks the whole part through the integer splitter, then up to two decimal digits one clip
     * each.
     */
    public static void voiceAlertAddFloatComponentToMessage(VoiceMessage message, float floatval, boolean useHundredIfApplicable, int places) {
        //decimals are truncated, not rounded
        int whole = (int)floatval;
        voiceAlertAddIntegerComponentToMessage(message, whole, useHundredIfApplicable);
        float decimal = floatval-whole;
        // Only a positive fraction adds Point and digits, so 3.0 ends after its integer clips.
        if(decimal > 0) {
            message.addClipComponent("Point");
            // The hundredths come from the float's decimal string through BigDecimal, so the
            // digits follow what Float.toString prints. intValue truncates, e.g. 2.999 gives 299 -
            // 200 = 99.
            int hundredths = new BigDecimal(Float.toString(floatval)).movePointRight(2).intValue() - whole*100;
            int firstDecimal = hundredths / 10;
            int secondDecimal = hundredths % 10;
            // A zero tenths digit is spoken as Zero, e.g. 3.05 reads Point Zero 5.
            String first = "Zero";
            if(firstDecimal != 0) {
                first = Integer.toString(firstDecimal);
            }
            String second = Integer.toString(secondDecimal);
            // places 1 speaks only the tenths, 2 or more speaks both digits, and 0 leaves only
            // Point.
            if(places > 0)
                message.addClipComponent(first);
            if(places > 1)
                message.addClipComponent(second);
        }
    }





  /**
   * Example 1234 splits into thousands 1, hundreds 2, tensValue 3 and singles 4, and reads 1
   * Thousand 2 Hundred 30 4. Negative values add no clips, because every part test needs a
   * positive count.
   */
  public static void voiceAlertAddIntegerComponentToMessage(VoiceMessage message, int value, boolean useHundred) {
      int thousands = value / 1000;
      int thousandsValue = thousands * 1000;
      int remainder = value - thousandsValue;
      int hundreds = remainder / 100;
      int hundredsValue = hundreds * 100;
      remainder -= hundredsValue;
      int tensValue = remainder / 10;
      int tens = tensValue * 10;
      remainder -= tens;
      int singles = remainder;
      boolean shouldhundred;
      
      
      if (value == 0)
      {
          message.addClipComponent("Zero");
      }
      else 
      {
          //will use the word `hundred` if the number is exactly 100, 200, 300, etc.
          shouldhundred = (value >= 100) && (tens == 0) && (singles == 0);
          // The thousands count is one clip, so 12000 reads 12 Thousand.
          if (thousands > 0)
          {
              message.addClipComponent(thousands+"");
              message.addClipComponent("Thousand");
          }
          if (hundreds > 0)
          {
              message.addClipComponent(hundreds+"");
              // Hundred is spoken when requested, for round hundreds, or after a thousands part.
              // So 1205 reads 1 Thousand 2 Hundred 5, while 205 alone reads 2 Oh 5.
              if(useHundred || shouldhundred || (thousands > 0))
              {
                  message.addClipComponent("Hundred");
                  if(shouldhundred)
                  {
                      // Round hundreds stop here, e.g. 300 reads 3 Hundred and 1300 reads 1
                      // Thousand 3 Hundred.
                      return;
                  }
              }
          }
          if (tensValue > 0)
          {
              // Values 10 to 19 in the last two digits are one clip, e.g. 15. The singles step
              // below is skipped for them.
              if (tensValue == 1)
              {
                  message.addClipComponent((tens+singles)+"");
              }
              else
              {
                  message.addClipComponent(tens+"");
              }
          }
          else
          {
              // Oh fills the empty tens place only in the bare three-digit form without Hundred,
              // as in 205.
              if ((value > 100) && !useHundred && (thousands == 0) && (singles > 0))
              {
                  message.addClipComponent("Oh");
              }
          }
          if ((singles > 0) && (tensValue != 1))
          {
              message.addClipComponent(singles+"");
          }
      }
  }
    

    /**
     * Worked example in the worded form: 3725 seconds reads 1 Hour 2 Minutes And 5 Seconds.
     * nowidthunitUseSingleVowel selects the clock form, which drops unit words and pads with Oh.
     * leadingHourDecMinuteDoubleZeroSquash leaves the seconds out entirely.
     */
    public static void voiceAlertAddTimeComponentToMessage(VoiceMessage message, int timeInSeconds, boolean nowidthunitUseSingleVowel, boolean leadingHourDecMinuteDoubleZeroSquash) {
        
        // Hours
        int hours = timeInSeconds / 3600;
        int minutes = (timeInSeconds / 60) % 60;
        int seconds = (timeInSeconds % 60);
        
        // Hours are split into tens and units for the two-digit helper, so 12 hours becomes one
        // clip "12".
        if (hours > 0) {
          int tens = hours / 10;
          int units = hours % 100 % 10;
          voiceAlertAddTimeSingleComponentToMessage(message, tens, units, false);
          if (!nowidthunitUseSingleVowel)
          {
            
              if (hours == 1)
              {
                  message.addClipComponent("Hour");
              }
              else if (hours > 1)
              {
                  message.addClipComponent("Hours");
              }
          }
      }
        
      // Minutes are spoken when nonzero, or as a zero placeholder between hours and seconds, e.g.
      // 3605 reads 1 Hour Oh Minutes And 5 Seconds.
      if ((minutes > 0) || ((hours > 0) && (seconds > 0)))
      {
          int tens = minutes / 10;
          int units = minutes % 100 % 10;
          // In clock form, a minute after an hour gets a leading Oh, e.g. 3780 seconds reads 1 Oh
          // 3 Oh Oh.
          voiceAlertAddTimeSingleComponentToMessage(message, tens, units, nowidthunitUseSingleVowel && (hours > 0) && ((minutes != 0) || (seconds != 0)));
          if (!nowidthunitUseSingleVowel)
          {
            
            if (minutes == 1)
            {
                message.addClipComponent("Minute");
            }
            else 
            {
                message.addClipComponent("Minutes");
            }
          }
      }
      
        
      if((seconds > 0) && !leadingHourDecMinuteDoubleZeroSquash)
      {
        int tens = seconds / 10;
        int units = seconds % 100 % 10;
        // And is added only in the worded form and only after an earlier part was spoken.
        if(((minutes > 0) || ((hours > 0) && (seconds > 0))) && !nowidthunitUseSingleVowel)
        {
          message.addClipComponent("And");
        }
        // In clock form, single-digit seconds after an earlier part get a leading Oh, e.g. 425
        // reads 7 Oh 5.
        voiceAlertAddTimeSingleComponentToMessage(message, tens, units, ((hours > 0)||(minutes>0)) && (seconds != 0) && nowidthunitUseSingleVowel);
        if(!nowidthunitUseSingleVowel)
        {
          if(seconds == 1)
          {
              message.addClipComponent("Second");
          }
          else 
          {
              message.addClipComponent("Seconds");
          }
        }
      } else if (!leadingHourDecMinuteDoubleZeroSquash && nowidthunitUseSingleVowel)
      {
          // In clock form, zero seconds read as Oh Oh, e.g. 420 reads 7 Oh Oh. In the worded form
          // a zero time adds no clips at all.
          message.addClipComponent("Oh");
          message.addClipComponent("Oh");
      }
    
    }

  

  
  /**
   * Speaks a two-digit value given as tens and units. 1x is one clip, other tens give a tens clip
   * and then a units clip, 00 gives a single Oh, and leadingDoubleZero puts Oh before a lone
   * digit.
   */
  public static void voiceAlertAddTimeSingleComponentToMessage(VoiceMessage message, int tens, int units, boolean leadingDoubleZero) {
      //Tens
      if(tens > 0) 
      {
          if(tens == 1)
          {
              // Teens are one clip, e.g. tens 1 and units 5 add "15", and the units step below
              // skips them.
              message.addClipComponent((tens*10 + units)+"");
          }
          else 
          {
              message.addClipComponent((tens*10)+"");
          }
    }else if(units > 0 && leadingDoubleZero){
        message.addClipComponent("Oh");
    }
      //Units
      if (tens == 0 && units == 0)
      {
          // A zero part is spoken as one Oh, even when leadingDoubleZero is set.
          message.addClipComponent("Oh");
      }
      else if(units > 0 && tens != 1)
      {
          message.addClipComponent(units+"");
      }
  }
  
    public static void voiceAlertAddEnteredTargetZoneToMessage(VoiceMessage message) {
        //TODO - implement me
    }

    public static void voiceAlertAddLeftTargetZoneToMessage(VoiceMessage message) {
        //TODO - implement me
    }

    public static void voiceAlertAddPrepareToEnterTargetZoneToMessage(VoiceMessage message) {
        //TODO - implement me
    }

    public static void voiceAlertAddTargetZoneIntervalBegunToMessage(VoiceMessage message) {
        //TODO - implement me
    }

    public static void voiceAlertAddTargetZoneIntervalGracePeriodOverToMessage(VoiceMessage message) {
        //TODO - implement me
    }

}
