package com.galmemex.foxandgeese.ui;

/**
 * A pair of two values of the same type, e.g. a board position (x, y). Two tuples are equal when
 * both values are equal.
 */
public class Tuple<T> {

    private final T x;
    private final T y;

    public Tuple(T x, T y) {
        this.x = x;
        this.y = y;
    }

    public T getX() {
        return x;
    }

    public T getY() {
        return y;
    }

    /**
     * Both values may be null. Type arguments are not compared, so Tuple<Integer>(1, 2) and
     * Tuple<Long>(1L, 2L) are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Tuple)) {
            return false;
        }
        Tuple<?> t = (Tuple<?>) o;
        return (x == null ? t.x == null : x.equals(t.x)) && (y == null ? t.y == null : y.equals(t.y));
    }

    @Override
    public int hashCode() {
        // For example, (2, 3) of Integers hashes to 31 * 2 + 3 = 65.
        return 31 * (x == null ? 0 : x.hashCode()) + (y == null ? 0 : y.hashCode());
    }
}
