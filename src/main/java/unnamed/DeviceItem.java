/*
 * Holds one list row's values. They are set once in the constructor and only read through getters,
 * so changing a row means building a new item.
 */
package unnamed;

/**
 * One row of the watch lists: icon, name, button text and the watch's address, which the row
 * shows as its second line.
 */
public class DeviceItem {
	private int icon;
	private String name;
	private String buttonText;
	private String address;

	public DeviceItem(int icon, String name, String buttonText, String address) {
		this.icon = icon;
		this.name = name;
		this.buttonText = buttonText;
		this.address = address;
	}

	public int getIcon() {
		return icon;
	}

	public String getName() {
		return name;
	}

	public String getButtonText() {
		return buttonText;
	}

	public String getAddress() {
		return address;
	}
}
