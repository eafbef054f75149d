/*
 * Validates a custom report data source by requiring a non-empty jdbcURL entry in its property
 * map, recording a field error otherwise.
 */
package com.brirenex.hadoop.hive.jasperserver;

import com.brirenex.jasperserver.api.engine.jasperreports.util.CustomDataSourceValidator;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomReportDataSource;

import java.util.Map;

import org.springframework.validation.Errors;

public class HiveDataSourceValidator implements CustomDataSourceValidator {

    public void validatePropertyValues(CustomReportDataSource customReportDataSource, Errors errors) {
        Map<?, ?> propertyMap = customReportDataSource.getPropertyMap();
        // A non-String value under this key makes the cast throw ClassCastException.
        String jdbcURL = (String)propertyMap.get("jdbcURL");
        // Only length is checked, so a whitespace-only URL such as " " passes.
        if (jdbcURL == null || jdbcURL.length() == 0)
            errors.rejectValue("reportDataSource.propertyMap[jdbcURL]", "HiveDataSource.jdbcURL.required");
    }

}
