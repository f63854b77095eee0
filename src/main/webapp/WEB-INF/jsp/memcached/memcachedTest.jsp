<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>Task summary</title></head>
<body>
<form method="get" action="${pageContext.request.contextPath}/layout/summary">
  Tasks created after <input name="queryDate" value="<c:out value='${param.queryDate}'/>"/>
  <input type="submit" value="Show"/>
</form>
<p>act: <c:out value="${act}"/></p>
<table border="1">
  <tr><th>Type</th><th>Status</th><th>PDM flag</th><th>Query flag</th><th>Count</th></tr>
  <c:forEach var="vo" items="${taskSummaryVOs}">
    <tr>
      <td><c:out value="${vo.resourceTypeDesc}"/> (<c:out value="${vo.resourceType}"/>)</td>
      <td><c:out value="${vo.resourceStatusDesc}"/> (<c:out value="${vo.resouceStatus}"/>)</td>
      <td><c:out value="${vo.pdmProcessFlagDesc}"/> (<c:out value="${vo.pdmProcessFlag}"/>)</td>
      <td><c:out value="${vo.queryFlagDesc}"/> (<c:out value="${vo.queryFlag}"/>)</td>
      <td><c:out value="${vo.cnt}"/></td>
    </tr>
  </c:forEach>
</table>
</body>
</html>
