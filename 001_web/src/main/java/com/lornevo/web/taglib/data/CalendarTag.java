/*
 * Writes the date attribute, milliseconds since the epoch, through SimpleDateFormat in the
 * server's default time zone as date plus 24-hour time, or as the date alone when short is set. A
 * missing date prints nothing.
 */
package com.lornevo.web.taglib.data;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * <p>Prints a millisecond timestamp as a date, or as a date and time.</p>
 */
public class CalendarTag extends SimpleTagSupport {
	private Long date;
	private boolean shortFormat = false;

	@Override
	public void doTag() throws JspException, IOException {
		JspWriter writer = getJspContext().getOut();

		if (date == null) {
			writer.print("");
			return;
		}
		
		String pattern = "yyyy-MM-dd HH:mm:ss";
		if(shortFormat){
			pattern = "yyyy-MM-dd";
		}
		// A new formatter is built on each call because SimpleDateFormat keeps mutable state.
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		writer.print(format.format(new Timestamp(date)));

	}

	public Long getDate() {
		return date;
	}

	public void setDate(Long date) {
		this.date = date;
	}

	public boolean isShort() {
		return shortFormat;
	}

	public void setShort( boolean isShort) {
		this.shortFormat = isShort;
	}

}
