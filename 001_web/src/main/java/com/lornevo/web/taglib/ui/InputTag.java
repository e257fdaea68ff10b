/*
 * Wraps the form control given as the tag body in a Bootstrap form group with a label. doStartTag
 * reads the layout from the nearest enclosing FormTag. At the end tag, defaultInput parses the
 * body with jsoup, adds classes, and applies the read-only or hidden rules for the request's attri
 * value. It also records the label target, required flag and file-upload state in fields that the
 * rendering then reads. Type input yields a label plus the control, optionally with a file
 * uploader; any other type wraps the body as a checkbox row, with the label taking 12 minus size
 * grid columns and the control taking size.
 */
package com.lornevo.web.taglib.ui;

import com.lornevo.web.taglib.form.FormTag;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.jstl.fmt.LocaleSupport;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Wraps a form control in a labelled form group.</p>
 */
public class InputTag extends BodyTagSupport {
	private String title;
	private String type = "input";
	private Boolean group = false;
	private String target;
	/**
	 * These hold the attribute values; doStartTag restores target and size from them because
	 * defaultInput may overwrite target and the parent form may overwrite size.
	 */
	private String givenTarget;
	private Boolean i18n = false;
	private Integer size = 10;
	private Integer givenSize = 10;
	private JspFragment option;
	private boolean horizontal = true;
	private boolean required = false;
	private String attribute;//[iread|uread|ihide|uhide|inone|unone]
	private Integer fileFlag = -1;//0: file input, -1: other
	private String value;
	private final Logger log = LoggerFactory.getLogger(getClass());

	@Override
	public int doEndTag() throws JspException {
		// With the default size of 10 the label gets col-md-2; a size of 8 gives col-md-4.
		int lsize = 12 - size;

		try {

			JspWriter writer = pageContext.getOut();
			StringBuilder buff = new StringBuilder(700);
			if ("input".equals(type)) {
				// The request attribute attri is compared against insert and edit to drive the
				// read-only and hide rules.
				String attri = (String) pageContext.getRequest().getAttribute("attri");
				String body = defaultInput(getBodyContent().getString(), attri);

				// ihide always hides the group; uhide hides it unless attri is insert, so it also
				// hides when attri is unset.
				if ("ihide".equals(attribute) || ("uhide".equals(attribute) && !"insert".equals(attri))) {
					buff.append("<div class='form-group hide'>");
				} else {
					buff.append("<div class='form-group'>");
				}

				buff.append(String.format("<label for='%s'", target));

				if (horizontal)
					buff.append(String.format(" class='col-md-%d control-label'", lsize));
				else
					buff.append(" class='sr-only'");

				buff.append(">");

				i18n(buff);// title

				if (required)
					buff.append("<span class='text-danger'>*</span>");
				// The buffer is written before the option fragment so that the fragment's output
				// lands inside the label, after the title.
				writer.print(buff);

				if (option != null)
					option.invoke(writer);

				buff = new StringBuilder();
				buff.append("</label>");

				if (horizontal)
					buff.append(String.format(" <div class='col-md-%d controls'>", size));

				if (group)
					buff.append(" <div class='input-group'>");

				buff.append(body);

				if (group)
					buff.append(" </div>");

				//文件上传
				uploadFileType(buff);

				if (horizontal)
					buff.append("</div>");

				buff.append("</div>");
			} else {
				// Non-input types are indented past the label column, so a size of 10 gives
				// col-md-offset-2 col-md-10.
				if (horizontal)
					buff.append(String.format(" <div class='form-group'><div class='col-md-offset-%d col-md-%d'>", lsize, size));

				buff.append("<div class='checkbox'><label>");
				buff.append(getBodyContent().getString());
				buff.append("</label>");
				buff.append("</div>");

				if (horizontal) {
					buff.append("</div>");
					buff.append("</div>");
				}
			}
			writer.print(buff);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}

		return super.doEndTag();
	}

	private void i18n(StringBuilder buff) {
		if (i18n) {
			buff.append(LocaleSupport.getLocalizedMessage(pageContext, title));
		} else {
			buff.append(title);
		}
	}

	@Override
	public int doStartTag() throws JspException {
		FormTag parent = (FormTag) TagSupport.findAncestorWithClass(this, FormTag.class);
		target = givenTarget;
		horizontal = true;
		size = givenSize;
		if (parent != null) {
			// Without an enclosing FormTag the layout stays horizontal; inside one, only
			// form=horizontal keeps it horizontal.
			if (!"horizontal".equals(parent.getForm())) {
				horizontal = false;
			}
			// A parent size of 10 leaves this tag's own size. For example, a parent size of 8 with
			// an own size of 6 gives 8, and a parent size of 10 with an own size of 6 gives 6.
			if (parent.getSize() != null && parent.getSize() != 10) {
				size = parent.getSize();
			}
		}
		return super.doStartTag();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFor() {
		return target;
	}

	public void setFor(String target) {
		this.target = target;
		this.givenTarget = target;
	}

	public Boolean getI18n() {
		return i18n;
	}

	public void setI18n(Boolean i18n) {
		this.i18n = i18n;
	}

	public Integer getSize() {
		return size;
	}

	public void setSize(Integer size) {
		this.size = size;
		this.givenSize = size;
	}

	public JspFragment getOption() {
		return option;
	}

	public void setOption(JspFragment option) {
		this.option = option;
	}

	private String defaultInput(String body, String attri) {
		// Only the first top-level element is rewritten; with two or more, the last one is
		// appended unchanged after it. The body must contain at least one element.
		Document doc = Jsoup.parseBodyFragment(body);
		Elements elements = doc.body().children();
		Element element = elements.first();

		// These are reset on each call because the instance keeps them between uses and
		// uploadFileType reads them later.
		fileFlag = -1;
		value = null;
		if ("p".equals(element.tagName())) {
			element.addClass("form-control-static");
			//下载文件
			download(element);
		} else if (element.hasClass("file")) {
			// The current value is kept only to choose the uploader button text, and the control's
			// value attribute is cleared.
			fileFlag = 0;
			value = element.val();
			element.val("");
		} else {
			element.addClass("form-control");
			attri(element, attri);
		}

		String id = element.attr("id");
		if (id != null && !"".equals(id))
			target = id;

		required = false;
		if ("required".equals(element.attr("required"))) {
			required = true;
		}
		String name = element.attr("name");
		if (name == null || "".equals(name)) {
			// A missing name is filled from the id; jsoup returns an empty string, not null, for
			// absent attributes.
			element.attr("name", id);
		}

		String result = element.toString();
		if (elements.size() > 1)
			result += elements.last().toString();

		return result;
	}

	public Boolean getGroup() {
		return group;
	}

	public void setGroup(Boolean group) {
		this.group = group;

	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	private void uploadFileType(StringBuilder buff) {
		// Only file controls flagged in defaultInput get an uploader. Its element ids derive from
		// target, for example photo_uploader, photo_picker and photo_list for a target of photo.
		if (fileFlag != 0) {
			return;
		}

		String btnName = "选择文件";
		if (StringUtils.isNotBlank(value)) {
			btnName = "更新文件";
		}

		buff.append(String.format("<div id='%s_uploader' class='webuploader'><div class='btns'><div id='%s_picker'>%s</div>", target, target, btnName));
		buff.append(String.format("</div><div id='%s_list' class='uploader-list'></div></div>", target));
	}

	private void download(Element element) {
		if (!element.hasClass("download")) {
			return;
		}
		String file = element.attr("data-file");
		String text = element.html();

		// A blank data-file leaves the paragraph as it is. Otherwise its content becomes a
		// download link under the context path, with the icon first and then the original text.
		if (StringUtils.isNotBlank(file)) {
			element.empty();
			Element link = element.appendElement("a");
			link.attr("href", String.format("%s/admin/filemanager/download?fileName=%s", pageContext.getRequest().getServletContext().getContextPath(), file));
			link.appendElement("span").addClass("glyphicon").addClass("glyphicon-download-alt");
			link.append(" " + text);
		}
	}

	/**
	 * 设置表单只读或者隐藏
	 * @param attri insert|edit
	 */
	private void attri(Element element, String attri) {
		if (StringUtils.isEmpty(attribute)) {
			return;
		}

		// On insert only the i-prefixed values apply, while on edit both i and u values do, so
		// uread disables a field only when editing. Any other attri leaves the element unchanged.
		if ("insert".equals(attri)) {
			if ("iread".equals(attribute)) {
				element.attr("disabled", "disabled");
			} else if ("ihide".equals(attribute)) {
				element.addClass("hide");
			} else if ("inone".equals(attribute)) {
				element.empty();
			}
		} else if ("edit".equals(attri)) {
			if ("iread".equals(attribute) || "uread".equals(attribute)) {
				element.attr("disabled", "disabled");
			} else if ("ihide".equals(attribute) || "uhide".equals(attribute)) {
				element.addClass("hide");
			} else if ("inone".equals(attribute) || "unone".equals(attribute)) {
				element.empty();
			}
		}

	}
}
