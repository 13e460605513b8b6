package cz.talretro.api;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameter groups of one request ({@link ListParameters}, {@link DetailParameters},
 * {@link XmlParameters}, {@link FormatParameters}, {@link ReportParameters}), one object of each
 * class.
 */
public class ParametersHolder {

    /**
     * A plain HashMap with no locking, so two threads asking for a new class at once can each
     * create an object.
     */
    private final Map<Class<?>, Object> parameters = new HashMap<>();

    /**
     * Returns the parameter object of the given class. When the holder has none yet, one is made
     * with the class's no-argument constructor and kept, so later calls return the same object.
     */
    public <T> T getParameter(Class<T> parameterClass) {
        Object parameter = parameters.get(parameterClass);
        if (parameter == null) {
            try {
                // Needs an accessible no-argument constructor; otherwise IllegalArgumentException
                // is thrown and nothing is stored.
                parameter = parameterClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Parameter class " + parameterClass.getName() + " cannot be created", e);
            }
            parameters.put(parameterClass, parameter);
        }
        // The cast cannot fail, since only objects made from parameterClass are put under it.
        return parameterClass.cast(parameter);
    }

    @Override
    public String toString() {
        return "ParametersHolder" + parameters.values();
    }
}
