/*
 * Emits an empty div and a script that, once the document is ready, turns that div into a dynatree
 * widget configured from the tag attributes. The tree starts with one lazy, expanded root node
 * whose key and title come from rootid and rootname. When url is set, both the first load and each
 * lazy expansion fetch children through the client-side TreeTag.createDyNodes and
 * TreeTag.ajaxDyNodes helpers. Each on* attribute names a page function that the matching dynatree
 * callback forwards its arguments to. Values placed inside quoted script strings are escaped for
 * ECMAScript and the div id for HTML, while function names and newnodefnc are inserted as written.
 */
package com.lornevo.web.taglib.data;

import java.io.IOException;
import java.io.StringWriter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.commons.lang3.StringEscapeUtils;

public class TreeTag extends SimpleTagSupport {
	private String id;
	private String gcode;
	private String params;
	private String url;
	private String newnodefnc;
	/**
	 * These are the defaults for the single root node; the key is also passed to createDyNodes as
	 * the parent of the first load.
	 */
	private String rootid = "1";
	private String rootname = "ROOT";
	private Boolean checkbox = false;
	/**
	 * Copied unchanged into the selectMode option.
	 */
	private Integer selectmode = 3;
	private String onready;
	private String onclick;
	private String onactivate;
	private String ondeactivate;
	private String onselect;
	private String onexpand;
	private Boolean showroot;
	private Boolean showfolder;

	@Override
	public void doTag() throws JspException, IOException {
		JspWriter writer = getJspContext().getOut();

		// The id appears in a jQuery selector string and in the cookie key, so it is escaped for
		// JavaScript here and separately for HTML in the div.
		String jsId = StringEscapeUtils.escapeEcmaScript(id);
		String jsRootid = StringEscapeUtils.escapeEcmaScript(rootid);
		String jsUrl = StringEscapeUtils.escapeEcmaScript(url);

		StringWriter buff = new StringWriter();
		buff.append("<div id=\"" + StringEscapeUtils.escapeHtml4(id) + "\"></div>");

		buff.append("<script type='text/javascript'>");
		buff.append("$(document).ready(function(){");
		buff.append("  $('#" + jsId + "').dynatree({");
		buff.append(" children:[{   key:'" + jsRootid + "',");
		buff.append("    title:'" + StringEscapeUtils.escapeEcmaScript(rootname) + "',isLazy:'true',expand:'true'}" + "],");
		// A showroot left unset counts as false.
		if (showroot != null && showroot) {
			buff.append("    rootVisible: true,");
		} else {
			buff.append("    rootVisible: false,");
		}
		buff.append("    keyboard:true,");
		buff.append("    selectMode:" + selectmode + ",");
		if (!checkbox) {
			buff.append("    checkbox:false,");
		} else {
			buff.append("    checkbox:true,");
		}

		if (url != null) {
			// newnodefnc goes in unescaped as a third argument, so it must be a valid JavaScript
			// expression such as a function name.
			buff.append("    initAjax: TreeTag.createDyNodes('" + jsUrl + "','" + jsRootid + "'");
			if (newnodefnc != null) {
				buff.append("," + newnodefnc);
			}
			buff.append("),");
			// Expanding a lazy node loads its children from the same url, passing the node itself
			// instead of the root key.
			buff.append("    onLazyRead: function(dtnode){");
			buff.append("     \tTreeTag.ajaxDyNodes('" + jsUrl + "',dtnode");
			if (newnodefnc != null) {
				buff.append("," + newnodefnc);
			}
			buff.append(");");
			buff.append("    },");
		}
		if (onclick != null) {
			buff.append("    onClick: function(dtnode,event){");
			// Clicks on the expander arrow are dropped here, so the page handler only sees clicks
			// on the node itself.
			buff.append("      if($(event.target).attr('class')=='ui-dynatree-expander') return;");
			buff.append("      " + onclick + "(dtnode,event);");
			buff.append("    },");
		}
		if (onactivate != null) {
			buff.append("    onActivate: function(dtnode){");
			buff.append("      " + onactivate + "(dtnode);");
			buff.append("    },");
		}
		if (ondeactivate != null) {
			buff.append("    onDeactivate: function(dtnode){");
			buff.append("      " + ondeactivate + "(dtnode);");
			buff.append("    },");
		}
		if (onselect != null) {
			buff.append("    onSelect: function(select,dtnode){");
			buff.append("      " + onselect + "(select,dtnode);");
			buff.append("    },");
		}
		if (onexpand != null) {
			buff.append("    onExpand: function(select,dtnode){");
			buff.append("      " + onexpand + "(select,dtnode);");
			buff.append("    },");
		}
		buff.append("    cookieId: 'ui-dynatree-" + jsId + "',");
		// This entry has no trailing comma, so it must stay the last entry of the options object;
		// every entry above it ends with one.
		buff.append("    cookieId: 'ui-dynatree-" + jsId + "-'");

		buff.append("  });");
		if (onready != null) {
			// Runs after the widget is built and hands the page function the tree object returned
			// by dynatree('getTree').
			buff.append("  " + onready + "($('#" + jsId + "').dynatree('getTree'));");
		}
		buff.append("  });");
		buff.append("</script>");
		writer.print(buff.toString());
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGcode() {
		return gcode;
	}

	public void setGcode(String gcode) {
		this.gcode = gcode;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getNewnodefnc() {
		return newnodefnc;
	}

	public void setNewnodefnc(String newnodefnc) {
		this.newnodefnc = newnodefnc;
	}

	public String getRootid() {
		return rootid;
	}

	public void setRootid(String rootid) {
		this.rootid = rootid;
	}

	public String getRootname() {
		return rootname;
	}

	public void setRootname(String rootname) {
		this.rootname = rootname;
	}

	public Boolean getCheckbox() {
		return checkbox;
	}

	public void setCheckbox(Boolean checkbox) {
		this.checkbox = checkbox;
	}

	public Integer getSelectmode() {
		return selectmode;
	}

	public void setSelectmode(Integer selectmode) {
		this.selectmode = selectmode;
	}

	public String getOnready() {
		return onready;
	}

	public void setOnready(String onready) {
		this.onready = onready;
	}

	public String getOnclick() {
		return onclick;
	}

	public void setOnclick(String onclick) {
		this.onclick = onclick;
	}

	public String getOnactivate() {
		return onactivate;
	}

	public void setOnactivate(String onactivate) {
		this.onactivate = onactivate;
	}

	public String getOndeactivate() {
		return ondeactivate;
	}

	public void setOndeactivate(String ondeactivate) {
		this.ondeactivate = ondeactivate;
	}

	public String getOnselect() {
		return onselect;
	}

	public void setOnselect(String onselect) {
		this.onselect = onselect;
	}

	public String getOnexpand() {
		return onexpand;
	}

	public void setOnexpand(String onexpand) {
		this.onexpand = onexpand;
	}

	public Boolean getShowroot() {
		return showroot;
	}

	public void setShowroot(Boolean showroot) {
		this.showroot = showroot;
	}

	public Boolean getShowfolder() {
		return showfolder;
	}

	public void setShowfolder(Boolean showfolder) {
		this.showfolder = showfolder;
	}
}
