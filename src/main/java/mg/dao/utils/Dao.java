package mg.dao.utils;

/**
 * Common superclass of the models; it holds nothing of its own.
 */
public abstract class Dao {
}
