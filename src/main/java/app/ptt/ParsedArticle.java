/*
 * Holds what the web post parser extracts from one article: author, board, a date and an ordered
 * list of content pieces. The date starts at the epoch and stays there unless setDate is called.
 */
package app.ptt;

import java.util.ArrayList;
import java.util.Date;

import mong.moptt.ptt.PostContentInline;

public class ParsedArticle {
	private String author;
	private String board;
	/**
	 * Raw list filled only through addContent, so each element is a PostContentInline, kept in the
	 * order added.
	 */
	private ArrayList contents;
	private Date date;
	
	public ParsedArticle() {
		contents = new ArrayList();
		date = new Date(0);
	}
	public String getAuthor() {
		return author;
	}
	public ArrayList getContents() {
		return contents;
	}
	public Date getDate() {
		return date;
	}
	public String getBoard() {
		return board;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public void addContent(PostContentInline content) {
		contents.add(content);
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public void setBoard(String board) {
		this.board = board;
	}
}
