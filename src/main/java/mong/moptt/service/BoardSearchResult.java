/*
 * Carries one board search's boards, its query, and whether the remote service was consulted.
 */
package mong.moptt.service;

import mong.moptt.ptt.Board;

public class BoardSearchResult {
    public boolean fromServer;
    public Board[] boards;
    public String query;
}
