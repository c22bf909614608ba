/*
 * Holds an items list, an extras list and an enabled flag that starts false.
 */
package app.ansi;

import java.util.ArrayList;
import java.util.List;

public class ResultHolder {
	public List items;
	public boolean enabled;
	public List extras;
	
	public ResultHolder() {
		this.enabled = false;
		this.items = new ArrayList();
		this.extras = new ArrayList();
	}
	
}
