/*
 * Stand-in for the report server's API type of the same name: the custom data source whose properties a
 * validator checks. The report server is a host program that can't be had here; only the member the
 * validators call.
 */
package com.brirenex.jasperserver.api.metadata.jasperreports.domain;

import java.util.Map;

public interface CustomReportDataSource {

    Map<?, ?> getPropertyMap();
}
