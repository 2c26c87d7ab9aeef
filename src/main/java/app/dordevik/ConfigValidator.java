/*
 * Validates three optional strings through FieldValidator.INSTANCE. Each accessor returns null
 * when its input is missing, and otherwise returns the validator's result. isValid is true only
 * when all three strings are present and every validator result is null.
 */
package app.dordevik;

public final class ConfigValidator {
    private final String primary;
    private final String secondary;
    private final String tertiary;

    public ConfigValidator(String primary, String secondary, String tertiary) {
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
    }

    public final Integer combinedValue() {
        String secondary = this.secondary;
        if (secondary != null) {
            String tertiary = this.tertiary;
            if (tertiary != null) {
                // The combined check needs both secondary and tertiary; if either one is null, it
                // returns null.
                return FieldValidator.INSTANCE.validateCombined(secondary, tertiary);
            }
            return null;
        }
        return null;
    }

    public final Integer secondaryValue() {
        String secondary = this.secondary;
        if (secondary != null) {
            return FieldValidator.INSTANCE.validateSecondary(secondary);
        }
        return null;
    }

    public final boolean isValid() {
        // The null checks come first, because the accessors also return null for missing fields;
        // without them, a missing field would look like a passing one.
        return this.primary != null && this.secondary != null && this.tertiary != null && primaryValue() == null && secondaryValue() == null && combinedValue() == null;
    }

    public final Integer primaryValue() {
        String primary = this.primary;
        if (primary != null) {
            return FieldValidator.INSTANCE.validatePrimary(primary);
        }
        return null;
    }
}
