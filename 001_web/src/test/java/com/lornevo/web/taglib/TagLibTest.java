/*
 * Drives the taglib's body tags through doStartTag, setBodyContent and doEndTag against Spring
 * mock servlet objects, and its simple tags through doTag, then compares the HTML in the mock
 * response. setUp builds a fresh context with context path /app and an i18n.messages localization
 * bundle; tests call it again mid-test to get an empty response, since render returns all output
 * so far. Several tests reuse one InputTag with different parents, as a container pooling tag
 * handlers would, to show that no layout, size or id carries over from the previous use.
 */
package com.lornevo.web.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lornevo.web.taglib.data.CalendarTag;
import com.lornevo.web.taglib.data.TreeTag;
import com.lornevo.web.taglib.form.FormTag;
import com.lornevo.web.taglib.ui.InputTag;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.JspFragment;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockBodyContent;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/**
 * The tags of lornevo.tld, driven as a JSP container drives them.
 */
public class TagLibTest {
    private MockServletContext servletContext;
    private MockHttpServletRequest request;
    private MockHttpServletResponse response;
    private MockPageContext page;

    @Before
    public void setUp() {
        servletContext = new MockServletContext();
        servletContext.setContextPath("/app");
        // The JSTL localization context; InputTag's i18n title lookup resolves keys such as
        // user.email from this bundle.
        servletContext.addInitParameter("javax.servlet.jsp.jstl.fmt.localizationContext", "i18n.messages");
        request = new MockHttpServletRequest(servletContext);
        response = new MockHttpServletResponse();
        // UTF-8 so the non-ASCII picker label of the file input case comes back intact from
        // getContentAsString.
        response.setCharacterEncoding("UTF-8");
        page = new MockPageContext(servletContext, request, response);
    }

    /**
     * Calls come in the order a container uses; flushing the page writer moves what the tag wrote
     * into the response before it is read.
     */
    private String render(BodyTagSupport tag, String body) throws Exception {
        tag.setPageContext(page);
        tag.doStartTag();
        tag.setBodyContent(new MockBodyContent(body, response));
        tag.doEndTag();
        page.getOut().flush();
        return response.getContentAsString();
    }

    private FormTag form(String layout) {
        FormTag form = new FormTag();
        form.setForm(layout);
        return form;
    }

    /**
     * The parent is where InputTag finds its form's layout and size; null means no enclosing form.
     */
    private String input(InputTag input, String body, FormTag parent) throws Exception {
        input.setParent(parent);
        return render(input, body);
    }

    @Test
    public void formRendersLayoutAndEscapedDynamicAttributes() throws Exception {
        FormTag form = form("horizontal");
        // Dynamic attribute values are HTML-escaped, & to &amp; and quotes to &quot;, after the
        // layout class and before role="form".
        form.setDynamicAttribute(null, "action", "save?a=1&b=\"2\"");
        assertEquals("<form class=\"form-horizontal\" action=\"save?a=1&amp;b=&quot;2&quot;\" role=\"form\"><i>body</i></form>",
                render(form, "<i>body</i>"));
    }

    @Test
    public void inputRendersLabelledRequiredControlInHorizontalForm() throws Exception {
        InputTag input = new InputTag();
        input.setTitle("Name");
        // Default size in a horizontal form gives label col-md-2 and control col-md-10; required
        // adds the red asterisk and is written bare, and the control gets form-control and a name
        // copied from its id.
        assertEquals("<div class='form-group'><label for='name' class='col-md-2 control-label'>Name<span class='text-danger'>*</span>"
                + "</label> <div class='col-md-10 controls'><input type=\"text\" id=\"name\" required class=\"form-control\" name=\"name\"></div></div>",
                input(input, "<input type=\"text\" id=\"name\" required=\"required\">", form("horizontal")));
    }

    @Test
    public void inputTakesLayoutAndSizeFromEachParentFormWhenPooled() throws Exception {
        InputTag input = new InputTag();
        FormTag inline = form("inline");
        // Inline layout ignores the size: the label is sr-only and there are no grid columns.
        inline.setSize(8);
        String html = input(input, "<input id=\"q\">", inline);
        assertTrue(html, html.contains("<label for='q' class='sr-only'>"));
        assertFalse(html, html.contains("col-md"));

        setUp();
        FormTag horizontal = form("horizontal");
        // Size 8 in horizontal layout: control col-md-8 and label col-md-4, that is 12 minus the
        // size.
        horizontal.setSize(8);
        html = input(input, "<input id=\"q\">", horizontal);
        assertTrue(html, html.contains("class='col-md-4 control-label'") && html.contains("<div class='col-md-8 controls'>"));

        setUp();
        // Third use with a default-size form and a new body: columns fall back to 2 and 10 and the
        // earlier id q is gone.
        html = input(input, "<input name=\"r\">", form("horizontal"));
        assertTrue(html, html.contains("class='col-md-2 control-label'") && html.contains("<div class='col-md-10 controls'>"));
        assertFalse(html, html.contains("for='q'"));
    }

    @Test
    public void inputRendersCheckboxFileDownloadAndGroup() throws Exception {
        InputTag checkbox = new InputTag();
        checkbox.setType("checkbox");
        // A checkbox is offset by col-md-offset-2 and wrapped in a checkbox div with the label
        // around the control, with no separate label; the output starts with a space.
        assertEquals(" <div class='form-group'><div class='col-md-offset-2 col-md-10'><div class='checkbox'><label><input type=\"checkbox\"> On"
                + "</label></div></div></div>", input(checkbox, "<input type=\"checkbox\"> On", form("horizontal")));

        setUp();
        // A file input has its value emptied, gets a name from its id, and is followed by an
        // uploader block whose ids derive from it, here photo_uploader and photo_picker.
        String html = input(new InputTag(), "<input type=\"file\" class=\"file\" id=\"photo\" value=\"a.png\">", null);
        assertTrue(html, html.contains("<input type=\"file\" class=\"file\" id=\"photo\" value=\"\" name=\"photo\">"));
        assertTrue(html, html.contains("<div id='photo_uploader' class='webuploader'><div class='btns'><div id='photo_picker'>更新文件</div>"));

        setUp();
        // A download paragraph becomes a link under the context path /app with data-file as
        // fileName and an icon before the text.
        html = input(new InputTag(), "<p class=\"download\" data-file=\"a.pdf\">A</p>", null);
        assertTrue(html, html.contains("<a href=\"/app/admin/filemanager/download?fileName=a.pdf\">"
                + "<span class=\"glyphicon glyphicon-download-alt\"></span> A</a>"));

        setUp();
        InputTag group = new InputTag();
        // Group mode wraps control and addon in an input-group div; the control still gets
        // form-control and a name.
        group.setGroup(true);
        html = input(group, "<input id=\"price\"><span class=\"input-group-addon\">$</span>", null);
        assertTrue(html, html.contains(" <div class='input-group'><input id=\"price\" class=\"form-control\" name=\"price\">"
                + "<span class=\"input-group-addon\">$</span> </div>"));
    }

    @Test
    public void inputAttributeFollowsInsertOrEdit() throws Exception {
        // Each row is attribute, request attri, expected effect: read disables the control, hide
        // hides it and its form-group; uread and uhide act only on edit, iread disables on both
        // insert and edit, ihide hides on insert.
        String[][] cases = { { "iread", "insert", "disabled" }, { "iread", "edit", "disabled" }, { "uread", "insert", "" },
                { "uread", "edit", "disabled" }, { "uhide", "insert", "" }, { "uhide", "edit", "hide" }, { "ihide", "insert", "hide" } };
        for (String[] c : cases) {
            setUp();
            // The attri request attribute tells the tag whether the page inserts or edits.
            request.setAttribute("attri", c[1]);
            InputTag input = new InputTag();
            input.setAttribute(c[0]);
            String html = input(input, "<input id=\"x\">", null);
            // Only the control and what follows are checked, so the wrapper's classes do not count
            // here.
            String control = html.substring(html.indexOf("<input"));
            assertEquals(c[0] + " " + c[1], c[2].equals("disabled"), control.contains("disabled"));
            assertEquals(c[0] + " " + c[1], c[2].equals("hide"), control.contains("hide"));
            // Hiding also marks the form-group wrapper.
            assertEquals(c[0] + " " + c[1], c[2].equals("hide"), html.startsWith("<div class='form-group hide'>"));
        }
    }

    @Test
    public void inputLooksTitleUpAndWritesOptionFragment() throws Exception {
        InputTag input = new InputTag();
        input.setTitle("user.email");
        // With i18n on, the title is a key in the bundle set in setUp; user.email resolves to
        // E-mail.
        input.setI18n(true);
        // The fragment's output is written inside the label, right after the title.
        input.setOption(new JspFragment() {
            public void invoke(Writer out) throws IOException {
                out.write("<small>optional</small>");
            }

            public JspContext getJspContext() {
                return page;
            }
        });
        String html = input(input, "<input id=\"email\">", null);
        assertTrue(html, html.contains("<label for='email' class='col-md-2 control-label'>E-mail<small>optional</small></label>"));
    }

    @Test
    public void calendarPrintsLongShortOrNothing() throws Exception {
        // Fixed instant; the expected strings use the default time zone and locale, as the tag
        // output must.
        long millis = 1700000000000L;
        CalendarTag calendar = new CalendarTag();
        calendar.setJspContext(page);
        calendar.setDate(millis);
        calendar.doTag();
        // Default is date and time, setShort(true) gives the date only, and a null date prints
        // nothing, so three calls write exactly two strings.
        calendar.setShort(true);
        calendar.doTag();
        calendar.setDate(null);
        calendar.doTag();
        page.getOut().flush();
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis))
                + new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis)), response.getContentAsString());
    }

    @Test
    public void treeConfiguresDynatreeWithTreeTagScript() throws Exception {
        // Expects an empty div with the id, then a dynatree setup script whose root node has key 1
        // and is lazy and expanded.
        TreeTag tree = new TreeTag();
        tree.setJspContext(page);
        tree.setId("menu");
        tree.setUrl("nodes.json");
        // The apostrophe must come out escaped as \' inside the script's single-quoted string.
        tree.setRootname("It's");
        tree.setNewnodefnc("toNode");
        tree.setCheckbox(true);
        tree.setOnselect("picked");
        tree.setOnready("ready");
        tree.doTag();
        page.getOut().flush();
        String html = response.getContentAsString();
        assertTrue(html, html.startsWith("<div id=\"menu\"></div><script type='text/javascript'>"));
        assertTrue(html, html.contains("children:[{   key:'1',    title:'It\\'s',isLazy:'true',expand:'true'}]"));
        assertTrue(html, html.contains("checkbox:true,"));
        // url and newnodefnc serve both the first load and the lazy load of each node.
        assertTrue(html, html.contains("initAjax: TreeTag.createDyNodes('nodes.json','1',toNode),"));
        assertTrue(html, html.contains("TreeTag.ajaxDyNodes('nodes.json',dtnode,toNode);"));
        // onselect and onready name script functions, called with the selection and node, and with
        // the tree.
        assertTrue(html, html.contains("onSelect: function(select,dtnode){      picked(select,dtnode);"));
        assertTrue(html, html.contains("ready($('#menu').dynatree('getTree'));"));
    }
}
