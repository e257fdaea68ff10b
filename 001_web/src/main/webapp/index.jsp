<%@ page contentType="text/html;charset=UTF-8" session="false" %>
<%@ taglib prefix="l" uri="http://www.lornevo.com/tags" %>
<%@ taglib prefix="shiro" uri="http://shiro.apache.org/tags" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Lornevo tags</title>
<script src="webjars/jquery/3.7.1/jquery.min.js"></script>
<script src="dynatree/jquery.dynatree.js"></script>
<script src="js/treetag.js"></script>
</head>
<body>
<p>Signed in as <shiro:principal property="username"/></p>

<l:form form="horizontal" action="save" method="post">
    <l:input title="Name"><input type="text" id="name" required="required"></l:input>
    <l:input type="checkbox"><input type="checkbox" name="active"> Active</l:input>
    <l:input title="Photo"><input type="file" class="file" id="photo"></l:input>
    <l:input title="Manual"><p id="manual" class="download" data-file="manual.pdf">manual.pdf</p></l:input>
    <l:input title="user.email" i18n="true"><input type="email" id="email"></l:input>
</l:form>

<p>Created <l:calendar date="1700000000000"/>, on <l:calendar date="1700000000000" short="true"/></p>

<l:tree id="tree" url="tree.json" rootname="Documents" checkbox="true"/>
</body>
</html>
