package mg.daoherana.utils;

import mg.daoherana.DaoHerana;

/**
 * A relation from models of type A to models of class B, matched in memory by the condition.
 */
public class DaoRelation<A extends DaoHerana, B extends DaoHerana> {
  /**
   * hasMany gives a list of B; belongsTo gives one B, or null when none matches.
   */
  public enum RelationType {
    hasMany,
    belongsTo
  }

  private final RelationType type;
  private final Class<B> daoClass;
  private final DaoCondition<A, B> daoCondition;
  /**
   * The name that hasMany and belongsTo look up; an unknown name throws "Relation not found".
   */
  private final String relationName;

  public DaoRelation(
      RelationType type,
      Class<B> daoClass,
      DaoCondition<A, B> daoCondition,
      String relationName) {
    this.type = type;
    this.daoClass = daoClass;
    this.daoCondition = daoCondition;
    this.relationName = relationName;
  }

  public RelationType getType() {
    return type;
  }

  public Class<B> getDaoClass() {
    return daoClass;
  }

  public DaoCondition<A, B> getDaoCondition() {
    return daoCondition;
  }

  public String getRelationName() {
    return relationName;
  }
}
