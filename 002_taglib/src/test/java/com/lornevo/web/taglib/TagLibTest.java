/*
 * Renders FormTag and InputTag against a new mock request and response per call, with the
 * request's attri attribute taken from the argument, and checks the HTML. Since each render starts
 * from an empty response, one tag instance can be rendered again without resetting anything
 * between calls.
 */
package com.lornevo.web.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lornevo.web.taglib.form.FormTag;
import com.lornevo.web.taglib.ui.InputTag;

import javax.servlet.jsp.tagext.BodyTagSupport;

import org.junit.Test;
import org.springframework.mock.web.MockBodyContent;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

/**
 * The earlier form and input tags, driven as a JSP container drives them.
 */
public class TagLibTest {

    /**
     * attri goes onto the request as given, null included, to choose insert or edit handling; the
     * servlet context is null.
     */
    private String render(BodyTagSupport tag, String body, String attri) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setAttribute("attri", attri);
        MockHttpServletResponse response = new MockHttpServletResponse();
        tag.setPageContext(new MockPageContext(null, request, response));
        tag.doStartTag();
        tag.setBodyContent(new MockBodyContent(body, response));
        tag.doEndTag();
        return response.getContentAsString();
    }

    private FormTag form(String layout) {
        FormTag form = new FormTag();
        form.setForm(layout);
        return form;
    }

    @Test
    public void formEscapesDynamicAttributes() throws Exception {
        FormTag form = form("horizontal");
        form.setDynamicAttribute(null, "action", "save?a=1&b=\"2\"");
        assertEquals("<form class=\"form-horizontal\" action=\"save?a=1&amp;b=&quot;2&quot;\" role=\"form\"><i>body</i></form>",
                render(form, "<i>body</i>", null));
    }

    @Test
    public void pooledInputTakesLayoutAndSizeFromEachParentForm() throws Exception {
        InputTag input = new InputTag();
        FormTag inline = form("inline");
        inline.setSize(8);
        // The first parent is inline, so its label is sr-only whatever the size.
        input.setParent(inline);
        assertTrue(render(input, "<input id=\"q\">", null).contains("class='sr-only'"));
        // Same instance with a new default-size horizontal parent: columns must be 2 and 10, and
        // the earlier id q must not show up.
        input.setParent(form("horizontal"));
        String html = render(input, "<input name=\"r\">", null);
        assertTrue(html, html.contains("class='col-md-2 control-label'") && html.contains("<div class='col-md-10 controls'>"));
        assertFalse(html, html.contains("for='q'"));
    }

    @Test
    public void updateOnlyHideKeepsGroupOnInsert() throws Exception {
        InputTag input = new InputTag();
        input.setAttribute("uhide");
        // uhide keeps the group visible on insert and adds hide on edit.
        assertTrue(render(input, "<input id=\"x\">", "insert").startsWith("<div class='form-group'>"));
        assertTrue(render(input, "<input id=\"x\">", "edit").startsWith("<div class='form-group hide'>"));
    }
}
