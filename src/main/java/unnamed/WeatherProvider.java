/*
 * Base for weather providers: subclasses turn a location into a query URL and a response body into
 * a summary string, following the temperature unit held here, which is Celsius unless a
 * constructor sets another.
 */
package unnamed;

import android.location.Location;

public abstract class WeatherProvider {
    public enum TemperatureUnit{
        CELSIUS,
        FAHRENHEIT,
    }

    protected TemperatureUnit temperatureUnit;

    public WeatherProvider()
    {
        this.temperatureUnit = TemperatureUnit.CELSIUS;
    }

    public WeatherProvider(TemperatureUnit temperatureUnit)
    {
        this.temperatureUnit = temperatureUnit;
    }

    public abstract String buildQueryUrl(final Location location);

    public abstract String parseResponse(final String response);
}
