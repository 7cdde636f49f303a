/*
 * Stand-in for the Play services location API token handed to ApiClient.Builder.addApi.
 */
package unnamed;

public class ServiceApi {
	public static final ServiceApi API = new ServiceApi();
}
