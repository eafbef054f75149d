/*
 * Stand-in for the report server's API type of the same name: the report server, a host program that loads
 * the data-source validators as plug-ins, can't be had here. Only the member the validators implement.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.util;

import com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomReportDataSource;

import org.springframework.validation.Errors;

public interface CustomDataSourceValidator {

    void validatePropertyValues(CustomReportDataSource customReportDataSource, Errors errors);
}
