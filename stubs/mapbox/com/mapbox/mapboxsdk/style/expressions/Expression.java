// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.style.expressions;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;

/** A data expression, evaluated against a feature's properties. */
public class Expression {
    private final String operator;
    private final Object[] arguments;

    private Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression get(String key) {
        return new Expression("get", key);
    }

    public static Expression toString(Expression input) {
        return new Expression("to-string", input);
    }

    public static Expression gte(Expression compareOne, Number compareTwo) {
        return new Expression(">=", compareOne, compareTwo);
    }

    /** The value of the expression for the feature: a String, Number, Boolean or null. */
    public Object evaluate(Feature feature) {
        switch (operator) {
            case "get": {
                JsonElement value = feature.getProperty((String) arguments[0]);
                if (value == null || !value.isJsonPrimitive()) {
                    return null;
                }
                JsonPrimitive p = value.getAsJsonPrimitive();
                return p.isNumber() ? p.getAsNumber() : p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString();
            }
            case "to-string": {
                Object value = ((Expression) arguments[0]).evaluate(feature);
                return value != null ? String.valueOf(value) : "";
            }
            case ">=": {
                Object left = ((Expression) arguments[0]).evaluate(feature);
                return left instanceof Number && ((Number) left).doubleValue() >= ((Number) arguments[1]).doubleValue();
            }
        }
        throw new IllegalStateException("Unknown expression " + operator);
    }
}
