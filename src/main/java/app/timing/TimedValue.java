package app.timing;

import java.util.concurrent.TimeUnit;

/**
 * A value together with the time unit its lifetime is counted in.
 */
public final class TimedValue {
    public final Object value;
    public final TimeUnit unit;

    public TimedValue(Object value, TimeUnit unit) {
        this.value = value;
        this.unit = unit;
    }
}
