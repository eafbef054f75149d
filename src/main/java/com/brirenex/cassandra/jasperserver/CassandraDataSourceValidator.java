/*
 * Plugs into the custom data source validation hook and accepts any property values, because
 * nothing is ever added to the Errors object.
 */
package com.brirenex.cassandra.jasperserver;

import com.brirenex.jasperserver.api.engine.jasperreports.util.CustomDataSourceValidator;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomReportDataSource;

import org.springframework.validation.Errors;

public class CassandraDataSourceValidator implements CustomDataSourceValidator {

	public void validatePropertyValues(CustomReportDataSource crd, Errors errors) {
		// The returned map is discarded and no property is checked.
		crd.getPropertyMap();
	}

}
