/*
 * Vote counts by answer id and the user's choice, returned by the poll result request.
 */
package mong.moptt.service;

import java.util.HashMap;

public class PollResult {
    public HashMap<String, Integer> results;
    public String choose;
}
