/*
 * Weather provider that builds a current-weather query from a location's coordinates and turns the
 * JSON reply into a one-line summary, asking for metric or imperial units to match the temperature
 * unit.
 */
package unnamed;

import android.location.Location;

import org.json.JSONObject;

public class OpenWeatherProvider extends WeatherProvider {
    public OpenWeatherProvider() {
    }

    public OpenWeatherProvider(TemperatureUnit temperatureUnit) {
        super(temperatureUnit);
    }

    @Override
    public String buildQueryUrl(final Location location) {
        String query = null;
        try {
            // With a null temperature unit the switch throws NullPointerException, which the catch
            // swallows, so null is returned.
            String units = "units=";
            switch(this.temperatureUnit)
            {
                case CELSIUS:
                    units += "metric";
                    break;
                case FAHRENHEIT:
                    units += "imperial";
                    break;
            }

            query = ("https://api.openweathermap.org/data/2.5/weather?lat="
                    + location.getLatitude() + "&lon=" + location.getLongitude() +
                    "&appid=YOUR_OPENWEATHERMAP_APP_ID&" + units);
        }
        catch (Exception e) {
            // ignore
        }
        return query;
    }

    @Override
    public String parseResponse(final String response) {
        String result = null;
        try {
            // Takes the description of the first weather entry and main.temp, e.g. "light rain,
            // Temperature 12.3ºC"; a missing key or malformed JSON makes the method return null.
            JSONObject object = new JSONObject(response);
            JSONObject weatherObject = object.getJSONArray("weather").getJSONObject(0);
            JSONObject mainObject = object.getJSONObject("main");

            String unitSymbol = "";
            switch (this.temperatureUnit)         {
                case CELSIUS:
                    unitSymbol = "C";
                    break;
                case FAHRENHEIT:
                    unitSymbol = "F";
                    break;
            }

            result = weatherObject.getString("description")
                    + ", Temperature " + mainObject.getString("temp") + "\u00ba" + unitSymbol;
        }
        catch (Exception e) {
            // ignore
        }
        return result;
    }
}
