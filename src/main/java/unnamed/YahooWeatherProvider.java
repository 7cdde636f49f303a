/*
 * Weather provider that queries a YQL endpoint for the current condition at a location and formats
 * the JSON reply as a one-line summary.
 */
package unnamed;

import android.location.Location;

import java.net.URLEncoder;

import org.json.JSONObject;

public class YahooWeatherProvider extends WeatherProvider {
    public YahooWeatherProvider()
    {

    }

    public YahooWeatherProvider(WeatherProvider.TemperatureUnit temperatureUnit)
    {
        super(temperatureUnit);
    }

    @Override
    public String buildQueryUrl(final Location location) {
        String query = null;
        try {
            // Defaults to Fahrenheit, and the switch changes it only for Celsius; a null unit
            // throws in the switch, so the method returns null.
            Character unit = 'f';
            switch (this.temperatureUnit) {
                case FAHRENHEIT:
                    unit = 'f';
                    break;
                case CELSIUS:
                    unit = 'c';
                    break;
            }

            // The whole YQL statement, including the quoted coordinates and the unit letter, is
            // URL-encoded and sent as the q parameter.
            query = ("https://query.yahooapis.com/v1/public/yql?" + "format=json&" + "q="
                    + URLEncoder.encode("select units, item.condition from weather.forecast where woeid in "
                    + "(SELECT woeid FROM geo.places WHERE text=\"(" + location.getLatitude()
                    + "," + location.getLongitude() + ")\") and u=" + "'" + unit + "'", "UTF-8"));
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
            // Walks query.results.channel; the unit letter appended comes from the reply's
            // units.temperature rather than from this provider's setting, and any missing level
            // makes the method return null.
            JSONObject channel = (new JSONObject(response)).getJSONObject("query")
                    .getJSONObject("results").getJSONObject("channel");
            JSONObject condition = channel.getJSONObject("item").getJSONObject("condition");
            JSONObject units = channel.getJSONObject("units");

            result = condition.getString("text") +
                    ", Temperature " + condition.getString("temp") + "\u00ba"
                    + units.getString("temperature");
        }
        catch (Exception e) {
            // ignore
        }
        return result;
    }
}
