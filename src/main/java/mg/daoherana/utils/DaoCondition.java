package mg.daoherana.utils;

/**
 * Tells whether two models are related: from is the model that holds the relation, right the
 * related model being tested.
 */
public interface DaoCondition<A, B> {
  /**
   * The holding model comes first, as in CodedPost's (post, comment) lambda.
   */
  boolean run(A from, B right);
}
