/*
 * Fetches the current weather for a latitude and longitude from the Weblocker API and turns the
 * raw map reply into a Weather value with a temperature and a drawable for its status. getWeather
 * builds a WorkoutPrepareRequest, runs it synchronously and casts the extracted body to
 * WorkoutPrepareResponse. If the reply carries an error it throws; otherwise the response derives
 * temperature and status from its weather map. A missing temperature becomes INVALID_VALUE and a
 * missing status becomes 0, which getWeatherIcon maps to no icon.
 */
package com.elvalio.app.model.workout;

import com.elvalio.app.R;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerError;
import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;

import java.util.Map;

public class WorkoutPrepare {

    public static class Weather {

        /**
         * Sentinel for an unknown temperature, set by the error constructor and by the response
         * when "temp" is absent.
         */
        public static final int INVALID_VALUE = -9999;

        static final int SNOW = 1;
        static final int RAIN = 2;
        static final int CLOUDY = 3;
        static final int FEW_CLOUDS = 4;
        static final int CLEAR = 5;

        int temperature;
        int status;

        WeblockerError error;

        Weather(int temperature, int status) {
            this.temperature = temperature;
            this.status = status;
        }

        /**
         * Error result: temperature becomes the sentinel and status keeps its default of 0, so
         * getWeatherIcon returns 0.
         */
        Weather(WeblockerError err) {
            this.error = err;
            this.temperature = INVALID_VALUE;
        }

        public int getTemperature() {
            return temperature;
        }

        public int getStatus() {
            return status;
        }

        /**
         * Maps status codes 1 to 5 to weather drawables, so status 4 gives the partly sunny
         * drawable; any other value, including the 0 used for a missing status, yields 0, meaning
         * no resource.
         */
        public int getWeatherIcon() {
            if (status == CLEAR)
                return R.drawable.notes_weather_sunny_on;
            if (status == CLOUDY)
                return R.drawable.notes_weather_cloudy_on;
            if (status == FEW_CLOUDS)
                return R.drawable.notes_weather_partly_sunny_on;
            if (status == RAIN)
                return R.drawable.notes_weather_rain_on;
            if (status == SNOW)
                return R.drawable.notes_weather_snow_on;

            return 0;
        }

    }

    // REQUEST

    public static class WorkoutPrepareRequest extends WeblockerRequest {

        WorkoutPrepareRequest(double latitude, double longitude) {
            super();

            params.put("lat", latitude);
            params.put("long", longitude);
        }

    }

    // RESPONSE

    public static class WorkoutPrepareResponse {

        WeblockerError error;
        Map<String, Object> weather;            // see below

        // (weblocker response)
        // weather: {
        //      status: '[1-5]',    // 1: snow, 2: rain, 3: cloudy, 4: few clouds, 5: clear
        //      temp: '[float]',
        // }

        private int getTemperature() {
            if (weather == null || !weather.containsKey("temp"))
                return Weather.INVALID_VALUE;

            // The value is cast to Double and intValue truncates toward zero, so 21.7 becomes 21
            // and -3.8 becomes -3.
            return ((Double)weather.get("temp")).intValue();
        }

        private int getStatus() {
            if (weather == null || !weather.containsKey("status"))
                return 0;

            // Status arrives as a string such as "4" and is parsed to the int that getWeatherIcon
            // compares against the Weather constants.
            return Integer.parseInt((String)weather.get("status"));
        }

        private Weather getWeather() {
            int temp = getTemperature();
            int status = getStatus();

            return new Weather(temp, status);
        }

    }

    // -------------------------------------------------------------------------

    // uses latitude and longitude to check the weather for a particular place. throws if the
    // weather service reports an error
    public static Weather getWeather(double latitude, double longitude) throws Exception {
        WorkoutPrepareRequest request = new WorkoutPrepareRequest(latitude, longitude);

        // execute() blocks the calling thread until the reply arrives, and extract() is expected
        // to yield a WorkoutPrepareResponse for the cast to succeed.
        WorkoutPrepareResponse content = (WorkoutPrepareResponse) ((WeblockerResponse) Weblocker.api().prepareWorkout(request).execute().body()).extract();

        if (content.error != null)
            throw new Exception(content.error.toString());

        return content.getWeather();
    }

}
