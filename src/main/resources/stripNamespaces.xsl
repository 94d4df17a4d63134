<?xml version="1.0" encoding="UTF-8"?>
<!-- Copies a request body: its elements, each in its own namespace, attributes and text. The serializer
     writes only the namespace declarations that the copied nodes use, not those of the batch root. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output omit-xml-declaration="yes"/>

	<xsl:template match="@*|node()">
		<xsl:copy>
			<xsl:apply-templates select="@*|node()"/>
		</xsl:copy>
	</xsl:template>
</xsl:stylesheet>
