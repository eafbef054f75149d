/*
 * Checks data source validators against Spring's Errors. The Hive validator must flag a missing or
 * empty jdbcURL under the form's property-map field with its required code, and must accept a real
 * URL. The Cassandra validator accepts any property map. Each case gets a fresh MapBindingResult
 * so error counts don't carry over between cases.
 */
package com.brirenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.brirenex.cassandra.jasperserver.CassandraDataSourceValidator;
import com.brirenex.hadoop.hive.jasperserver.HiveDataSourceValidator;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.validation.Errors;
import org.springframework.validation.MapBindingResult;

class DataSourceValidatorTest {

    private static Errors errors() {
        return new MapBindingResult(new HashMap<>(), "dataSourceForm");
    }

    @Test
    void hiveRequiresAJdbcUrl() {
        // A null leaves the key out of the map and "" puts an empty value in it; both must give
        // the same single error.
        for (String url : new String[] {null, ""}) {
            Map<String, Object> properties = new HashMap<>();
            if (url != null)
                properties.put("jdbcURL", url);
            Errors errors = errors();
            // The lambda supplies the property map that the validator reads.
            new HiveDataSourceValidator().validatePropertyValues(() -> properties, errors);
            assertEquals(1, errors.getErrorCount());
            // The field path points into the property map by key, so it names the exact entry that
            // failed.
            assertEquals("reportDataSource.propertyMap[jdbcURL]", errors.getFieldError().getField());
            assertEquals("HiveDataSource.jdbcURL.required", errors.getFieldError().getCode());
        }
        Errors errors = errors();
        new HiveDataSourceValidator().validatePropertyValues(
                () -> Map.of("jdbcURL", "jdbc:hive2://localhost:10000/default"), errors);
        assertFalse(errors.hasErrors());
    }

    @Test
    void cassandraPassesAnyPropertyMap() {
        Errors errors = errors();
        // Even a key the validator doesn't know, with a non-string value, raises no error.
        new CassandraDataSourceValidator().validatePropertyValues(() -> Map.of("anything", 42), errors);
        assertFalse(errors.hasErrors());
    }
}
