/*
 * Holds the two halves of the configuration: named options as Properties and the child command as
 * a list of tokens. loadDefined copies the non-null map values in, isValid then checks that the
 * four required keys are present and non-empty, and loadUndefined splits the command string. Both
 * containers are created once in the constructor and returned directly by the getters, so callers
 * share them.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

public class PropertyProvider
{

    // ------------------------------------------------------------------------------------------------------------------
    public PropertyProvider()
    {
        defined = new Properties();
        undefined = new ArrayList<String>();
    }

    // ==================================================================================================================
    // Getters
    // ------------------------------------------------------------------------------------------------------------------
    public Properties getDefined()
    {
        return this.defined;
    }
    // ------------------------------------------------------------------------------------------------------------------
    public ArrayList<String> getUndefined()
    {
        return this.undefined;
    }

    // ==================================================================================================================
    // Loading sequence
    // ------------------------------------------------------------------------------------------------------------------
    public Properties loadDefined(HashMap<String, String> definedCMD)
    {

        // A key whose value is null is skipped, so it is later reported as missing instead of
        // being stored.
        for (String key : definedCMD.keySet()) {
            String value = definedCMD.get(key);
            if (value != null)
                this.defined.setProperty(key, value);
        }
        return this.defined;
    }
    // ------------------------------------------------------------------------------------------------------------------
    public ArrayList<String> loadUndefined(String undefinedCMD)
    {
        // Splits on runs of whitespace, e.g. java  -jar a.jar becomes three tokens; quotes are not
        // treated specially, so an argument containing spaces is split as well.
        String[] cmd = undefinedCMD.split("\\s+");
        // Tokens are appended, so a second call extends the existing command.
        this.undefined.addAll(Arrays.asList(cmd));
        return this.undefined;
    }

    // ==================================================================================================================
    // Validate properties
    // ------------------------------------------------------------------------------------------------------------------
    boolean isValid()
    {

        if (this.defined == null)
            return false;

        boolean state = true;
        Set<String> foundProperties = this.defined.stringPropertyNames();

        // All required keys must exist before any value is checked; user, passwd and force are
        // optional.
        if (foundProperties.containsAll(Arrays.asList(PropertyProvider.listOfProperties))) {
            for (String key : PropertyProvider.listOfProperties) {
                String value = this.defined.getProperty(key);
                // Every required key exists at this point, so value is never null; an empty value
                // fails validation.
                if (value.isEmpty()) {
                    state = false;
                    break;
                }
            }
        }
        else
            state = false;

        return state;
    }

    // ==================================================================================================================
    // Member variables
    // ------------------------------------------------------------------------------------------------------------------
    private final Properties defined;
    private final ArrayList<String> undefined;

    // ------------------------------------------------------------------------------------------------------------------
    private static final String listOfProperties[] = new String[]{ "interval","URL", "local", "download"};
}
