/*
 * Maps a workout type definition to a drawable resource ID for display. For original workout
 * types, both methods switch on the numeric workout type and fall back to a default drawable. For
 * other types, they look up the drawable whose name is the definition's icon name. Both return 0
 * for a null definition.
 */
package com.elvalio.app.app;

import android.content.Context;

import com.elvalio.app.R;
import com.elvalio.kit.workout.WorkoutTypeDef;

/**
 * Utility methods for working with workout types.
 */
public class ElvalioWorkoutTypes
{
    /*
     * Get image.
     */
    public static int getImageResourceByWorkoutType(Context context, WorkoutTypeDef workoutTypeDef)
    {
        if (workoutTypeDef == null)
        {
            // 0 is not a valid Android resource ID.
            return 0;
        }

        // Every branch below assigns this again, so the value here is never returned as is.
        int imageResource = R.drawable.workout_type_cardio;
        if (workoutTypeDef.isWorkoutTypeDefinitionAnOriginalWorkoutType())
        {
            // Codes without a case, including 4, fall to the cardio image; for example, 128 maps
            // to the runner image and 1024 to the other image.
            switch (workoutTypeDef.getWorkoutType())
            {
                default:
                    imageResource = R.drawable.workout_type_cardio; break;
                case 2 :
                    imageResource = R.drawable.workout_type_biker; break;
                case 128 :
                    imageResource = R.drawable.workout_type_runner; break;
                case 256 :
                    imageResource = R.drawable.workout_type_walker; break;
                case 512 :
                    imageResource = R.drawable.workout_type_hiker; break;
                case 1024 :
                    imageResource = R.drawable.workout_type_other; break;
            }
        }
        else
        {
            // getIdentifier returns 0 when no drawable has this name, and that 0 is returned
            // unchanged.
            String iconName = workoutTypeDef.getIconName();
            imageResource =
                    context.getResources().getIdentifier(
                            iconName, "drawable", context.getPackageName());
        }

        return imageResource;
    }

    public static int getWhiteWorkoutIconForWorkoutType(Context context, WorkoutTypeDef workoutTypeDef)
    {
        if (workoutTypeDef == null)
        {
            return 0;
        }

        int whiteWorkoutIcon = R.drawable.white_icon_heart; // default to heart
        if (workoutTypeDef.isWorkoutTypeDefinitionAnOriginalWorkoutType())
        {
            // Unlike the method above, this switch gives 4 its own spin icon and lists 1 with the
            // default heart, so a type 4 definition gets the cardio image there but the spin white
            // icon here.
            switch (workoutTypeDef.getWorkoutType())
            {
                default:
                case 1 :
                    whiteWorkoutIcon = R.drawable.white_icon_heart; break;
                case 2 :
                    whiteWorkoutIcon = R.drawable.white_icon_bike;
                    break;
                case 256 :
                    whiteWorkoutIcon = R.drawable.white_icon_walker; break;
                case 512 :
                    whiteWorkoutIcon = R.drawable.white_icon_hiker; break;
                case 128 :
                    whiteWorkoutIcon = R.drawable.white_icon_runner; break;
                case 1024:
                    whiteWorkoutIcon = R.drawable.white_icon_other; break;
                case 4:
                    whiteWorkoutIcon = R.drawable.white_icon_spin; break;
            }
        }
        else
        {
            String iconName = workoutTypeDef.getIconName();
            whiteWorkoutIcon =
                    context.getResources().getIdentifier(
                            iconName, "drawable", context.getPackageName());
        }

        return whiteWorkoutIcon;
    }

}
