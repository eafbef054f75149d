/*
 * Builds a property map from key=value arguments and loads the validator class by name. It then
 * wraps the map as a data source through a lambda and collects field errors in a map-backed Spring
 * Errors object.
 */
package example;

import com.brirenex.jasperserver.api.engine.jasperreports.util.CustomDataSourceValidator;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomReportDataSource;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.validation.MapBindingResult;

/**
 * Plays the report server: validates a data source's property map with a validator and prints the errors.
 * Usage: ValidatorExample VALIDATOR_CLASS [key=value ...]
 */
public class ValidatorExample {

    public static void main(String[] args) throws Exception {
        Map<String, Object> properties = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            // Splits at the first equals sign, so user=a=b gives key user and value a=b. An
            // argument without one makes indexOf -1, and substring then throws. A repeated key
            // keeps its first position but takes its last value.
            int eq = args[i].indexOf('=');
            properties.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        CustomDataSourceValidator validator = (CustomDataSourceValidator) Class.forName(args[0])
                .getDeclaredConstructor().newInstance();
        // A lambda whose one abstract method hands back the map.
        CustomReportDataSource dataSource = () -> properties;
        Errors errors = new MapBindingResult(new HashMap<>(), "dataSourceForm");
        validator.validatePropertyValues(dataSource, errors);
        if (!errors.hasErrors())
            System.out.println("The data source passed.");
        for (FieldError error : errors.getFieldErrors())
            System.out.println("error: field " + error.getField() + ", code " + error.getCode());
    }
}
