/*
 * Abstract base for row models that read and write a table through reflection. select, find and
 * getAll build a SELECT; query runs it; fromResultSet makes one instance per row; loadEagerLoads
 * then batch-loads the relations named in the eager-load list. Relations come from a getRelation
 * override plus the HasMany and BelongsTo annotations, and are collected when the constructor
 * runs. Each pairs a target class, a match condition and a name. Loaded results are cached per
 * instance, and mapLoads carries nested eager-load lists, keyed by class name, down to the
 * instances that load each deeper level.
 */
package mg.daoherana;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import mg.dao.utils.Dao;
import mg.dao.utils.Doc;
import mg.dao.utils.Reflect;
import mg.daoherana.relations.BelongsTo;
import mg.daoherana.relations.EagerLoad;
import mg.daoherana.relations.HasMany;
import mg.daoherana.utils.DaoCondition;
import mg.daoherana.utils.DaoRelation;
import mg.daoherana.utils.DbUtils;

public abstract class DaoHerana extends Dao{
    // batch loaders used by eager loading: one query for the related table, matched in memory
    private static <B extends DaoHerana> void hasManyStatic(DaoHerana[] parentList, Class<B> classChild, DaoCondition<DaoHerana, B> daoCondition, String relationName, Connection connection, Map<String, List<String>> deepEagerLoads){
        // A blank child instance exists only to run getAll. Giving it deepEagerLoads first moves
        // its class's entry into its eager loads, so nested relations load once for the whole
        // batch.
        B childInstance = null;
        try {
            childInstance = classChild.getConstructor().newInstance();
            childInstance.setMapLoads(deepEagerLoads);
            System.out.println("class : " + classChild.getName() + " " + childInstance.getEagerLoads());

        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }

        // One SELECT of the whole child table, then matching in memory: for 3 parents and 10
        // children, the condition runs 30 times.
        B[] childLists = childInstance.getAll(connection);
        for (DaoHerana parent : parentList) {
            ArrayList<B> childLinked = new ArrayList<B>();
            for (B child : childLists) {
                if(daoCondition.run(parent, child)){
                    childLinked.add(child);
                }
            }
            // Every parent gets an entry, an empty list when nothing matched, so a later hasMany
            // call on it finds the cache and issues no query.
            parent.hasManyValues.put(relationName, childLinked);
        }
    }
    private static <B extends DaoHerana> void belongsToStatic(DaoHerana[] childList, Class<B> classParent, DaoCondition<DaoHerana, B> daoCondition, String relationName, Connection connection, Map<String, List<String>> deepEagerLoads){
                    
        B parentInstance = null;
        try {
            parentInstance = classParent.getConstructor().newInstance();
            parentInstance.setMapLoads(deepEagerLoads);
            System.out.println("class : " + classParent.getName() + " " + parentInstance.getEagerLoads());

        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }

        // One SELECT of the whole parent table serves every child in the batch.
        B[] parentLists = parentInstance.getAll(connection);
        
        for (DaoHerana child : childList) {
            B parentLinked = null;
            // The first parent satisfying the condition wins; any later matches are ignored.
            for (B parent : parentLists) {
                if(daoCondition.run(child, parent)){
                    parentLinked = parent;
                    break;
                }
            }
            // Null is stored when no parent matches; containsKey is still true, so belongsTo
            // returns that null instead of querying again.
            child.belongsToValues.put(relationName, parentLinked);
        }
    } 
    // relations
    private HashMap<String, ArrayList<? extends DaoHerana>> hasManyValues = new HashMap<>();
    /**
     * Per-relation results for belongsTo; a null value means the relation was loaded and nothing
     * matched.
     */
    private HashMap<String, DaoHerana> belongsToValues = new HashMap<>();
    /**
     * Holds eager loads still pending for nested classes, keyed by fully qualified class name;
     * setMapLoads consumes the entry for this class and leaves it empty.
     */
    protected volatile Map<String, List<String>> mapLoads = null ;
    /**
     * Relation names to load after each select, filled from EagerLoad annotations and from
     * setMapLoads; loadEagerLoads replaces it with one list shared by all rows of a result.
     */
    private ArrayList<String> eagerLoads = new ArrayList<>();
    /**
     * Built by loadAnnotations; lookups by name take the first relation with that name.
     */
    private ArrayList<DaoRelation<? extends DaoHerana, ? extends DaoHerana>> relations = new ArrayList<>();

    /**
     * This runs in the superclass constructor, before a subclass's own field initializers, so a
     * getRelation override cannot rely on subclass instance fields being set.
     */
    public DaoHerana() {
        loadAnnotations();
    }
    public Map<String, List<String>> getMapLoads() {
        return this.mapLoads;
    }
    public void setMapLoads(Map<String, List<String>> mapLoads) {
        // A new outer map keeps the put in addDeepEagerLoads off the caller's map. List.copyOf
        // gives immutable lists and throws on a null list or null element.
        Map<String, List<String>> map = new HashMap<>();

        for (Map.Entry<String, List<String>> entry : mapLoads.entrySet()) {
            map.put(entry.getKey(), List.copyOf(entry.getValue()));
        }

        this.mapLoads = map;
        // For example, {"x.Author": ["books"]} on an Author adds "books" to its eager loads and
        // leaves {"x.Author": []} as mapLoads, the map later handed to the rows it loads.
        this.addDeepEagerLoads(map);
        
    }
    public ArrayList<String> getEagerLoads() {
        return eagerLoads;
    }
    public void setEagerLoads(ArrayList<String> eagerLoads) {
        this.eagerLoads = eagerLoads;
    }
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void loadAnnotations(){
        final Class<? extends DaoHerana> thisClass = this.getClass();
        // getAnnotationsByType also returns repeated annotations and returns an empty array when
        // there are none.
        HasMany[] hasManyAnnotations = thisClass.getAnnotationsByType(HasMany.class);
        BelongsTo[] belongsToAnnotations = thisClass.getAnnotationsByType(BelongsTo.class);
        EagerLoad[] eagerLoadsAnnotation = thisClass.getAnnotationsByType(EagerLoad.class);

        // Clearing keeps a second call from duplicating relations; eager loads are not cleared,
        // but the contains check below keeps them free of duplicates.
        this.relations.clear();
        
        // getRelation entries go first, so one sharing a name with an annotation relation shadows
        // it in name lookups.
        for (DaoRelation<? extends DaoHerana, ? extends DaoHerana> daoRelation : this.getRelation()) {
            this.relations.add(daoRelation);
        }
            
        for (HasMany hasMany : hasManyAnnotations) {

            this.relations.add(new DaoRelation(
                DaoRelation.RelationType.hasMany, 
                hasMany.model(), 
                new DaoCondition<DaoHerana,DaoHerana>() {
                    
                    @Override
                    public boolean run(DaoHerana from, DaoHerana right) {
                    try {
                        // The parentKeyGetter result of the declaring model is compared with
                        // equals to the foreignKeyGetter result of the target. With 5 and 5 it
                        // matches, but an Integer and a Long of equal value do not.
                        Object parentKey = from.getClass().getMethod(hasMany.parentKeyGetter()).invoke(from);
                        Object childKey = right.getClass().getMethod(hasMany.foreignKeyGetter()).invoke(right);
                        return parentKey.equals(childKey);
                    } catch (Exception e) {
                        // A missing getter, a failed call or a null parent key throwing
                        // NullPointerException all count as no match, with no error reported.
                        return false;
                    }
                    }

                }, 
                hasMany.relationName()
            ));
            
        }

        for (BelongsTo belongsTo : belongsToAnnotations) {
            this.relations.add(new DaoRelation(
                DaoRelation.RelationType.belongsTo, 
                belongsTo.model(), 
                new DaoCondition<DaoHerana,DaoHerana>() {
                    
                    @Override
                    public boolean run(DaoHerana from, DaoHerana right) {
                    try {
                        // Here `from` is the model declaring BelongsTo: its parentKeyGetter value
                        // is compared with the candidate parent's foreignKeyGetter value.
                        Object parentKey = from.getClass().getMethod(belongsTo.parentKeyGetter()).invoke(from);
                        Object childKey = right.getClass().getMethod(belongsTo.foreignKeyGetter()).invoke(right);
                        return parentKey.equals(childKey);
                    } catch (Exception e) {
                        return false;
                    }
                    }

                }, 
                belongsTo.relationName()
            ));
        }

        for (EagerLoad eagerLoad : eagerLoadsAnnotation) {
            for (String relationName : eagerLoad.value()) {
                if(!this.eagerLoads.contains(relationName)){
                    this.eagerLoads.add(relationName);
                }
            }
        }
    }
    /**
     * A null condition map makes select run without a WHERE clause.
     */
    public <T extends DaoHerana> T[] getAll(String[] otherLoads, Connection connection){   
        return this.select(null, otherLoads ,connection);    
    }
    public <T extends DaoHerana> T[] getAll(Connection connection){   
        return this.getAll(new String[]{},connection );    
    }
    /**
     * With a primary-key field the row is deleted by that column alone; otherwise every column
     * value of this object must match.
     */
    public void delete(Connection connection){
        try {
            Field pkField = this.getPK();
            Reflect ref = new Reflect();
            
            if(pkField != null){
                pkField.setAccessible(true);
                String column = ref.getColonneName(pkField);
                // Map.of throws NullPointerException when the key value is null.
                this.delete(Map.of(column, pkField.get(this)), connection);
                
            }
            else{
                Field[] columns = ref.getColonnes(this);
                HashMap<String, Object> map = new HashMap<>();
    
                for (Field field : columns) {
                    field.setAccessible(true);
                    String column = ref.getColonneName(field);
                    map.put(column, field.get(this));
                }
    
                this.delete(map, connection);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }
    /**
     * A null or empty condition sends DELETE with no WHERE, which removes every row of the table.
     */
    public void delete(Map<String, Object> condition,Connection connection) throws SQLException{
        String sqlStart = "DELETE FROM "+new Reflect().getTableName(this);
        PreparedStatement statement = null;
        if(condition != null && condition.size() > 0){
            ArrayList<Object> values = new ArrayList<>();
            sqlStart += " WHERE ";
            // Keys are copied once so the column order in the WHERE text and the order of the
            // bound values stay aligned.
            ArrayList<String> keys = new ArrayList<>(condition.keySet());
            sqlStart += DbUtils.makeWhereCondition(keys);
            
            for (String key : keys) {
                values.add(condition.get(key));
            }
            statement = DbUtils.getStatement(sqlStart, values, connection);
            
        }
        else{
            statement = DbUtils.getStatement(sqlStart, List.of(), connection);
        }
        try {
            statement.executeUpdate();
        } finally {
            statement.close();
        }
    }
    @SuppressWarnings("unchecked")
    public <T extends DaoHerana> T find(Object key, String[] otherLoads, Connection connection) throws SQLException{
        Reflect ref = new Reflect();
        Field pkField = this.getPK();

        if(pkField == null){
            throw new RuntimeException("No primary-key, cannot search by id");
        }

        DaoHerana[] results = this.select(Map.of(ref.getColonneName(pkField), key),otherLoads ,connection);
        
        if(results.length > 0){
            return (T) results[0];
        }
        else{
            return null;
        }
    }
    @SuppressWarnings("unchecked")
    public <T extends DaoHerana> T[] query(String query, Object[] binds, String[] otherLoads, Connection connection) {
        // binds must be non-null, since Arrays.asList throws on a null array; pass an empty array
        // for none. Closing the statement also closes its ResultSet.
        try (PreparedStatement statement = DbUtils.getStatement(query, Arrays.asList(binds), connection)) {
            ResultSet res = statement.executeQuery();
        
     
            DaoHerana[] resArray = this.fromResultSet(res);

            // The request's loads are this instance's eager loads plus otherLoads, with null
            // treated as empty; duplicates are removed later.
            ArrayList<String> depLoads = new ArrayList<>(this.eagerLoads);
            depLoads.addAll(Arrays.asList(Optional.ofNullable(otherLoads).orElse(new String[]{})));
        

            this.loadEagerLoads(depLoads, resArray,connection);
       
            // The cast holds because castToArray builds an array of this object's runtime class.
            return (T[]) resArray;
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }
    public <T extends DaoHerana> T[] select(Map<String, Object> values, String[] otherLoads, Connection connection){
        Reflect ref = new Reflect();

        String sql = "SELECT * FROM "+ref.getTableName(this);
       
        if(values != null && values.entrySet().size() != 0){
            sql += " WHERE ";
            // Keys are copied once so placeholder order and value order match.
            ArrayList<String> keys = new ArrayList<>(values.keySet());
            sql += DbUtils.makeWhereCondition(keys);

            System.out.println(sql);

            ArrayList<Object> valueList = new ArrayList<>();

            for (String field : keys) {
                valueList.add(values.get(field));
            }

            return this.query(sql, valueList.toArray(), otherLoads, connection);
        }
        else{
            return this.query(sql, new Object[]{}, otherLoads, connection);
        }
    }
    @SuppressWarnings("unchecked")
    protected DaoRelation<? extends DaoHerana, ? extends DaoHerana>[] getRelation(){
        return new DaoRelation[0];
    }
    /**
     * Moves the load list stored under this class's name into eagerLoads, then leaves an empty
     * entry in its place: a deeper instance of the same class finds it, repeats none of it and
     * drops its class-level eager loads, which stops endless loading on cyclic relations.
     */
    protected void addDeepEagerLoads(Map<String, List<String>> mapLoads){
        if(List.of().equals(mapLoads.get(this.getClass().getName()))){
            this.eagerLoads.clear();
        }
        // With no entry for this class, the annotation-defined eager loads stay unchanged.
        for (String relationName : mapLoads.getOrDefault(this.getClass().getName(), List.of())) {
            if(!this.eagerLoads.contains(relationName)){
                this.getEagerLoads().add(relationName);
            }
        }
        // The put needs a mutable map; setMapLoads always passes a HashMap.
        mapLoads.put(this.getClass().getName(), List.of());
    }
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected <B extends DaoHerana> ArrayList<B> hasMany(String relationName, Connection connection){
        for (DaoRelation daoRelation : this.relations) {
            if(daoRelation.getRelationName().equals(relationName)){
                return (ArrayList<B>)this.hasMany( daoRelation, connection);
            }
        }

        throw new RuntimeException("Relation not found");
    }
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected <B extends DaoHerana> B belongsTo(String relationName, Connection connection){
        for (DaoRelation daoRelation : this.relations) {
            if(daoRelation.getRelationName().equals(relationName)){
                return (B)this.belongsTo( daoRelation, connection);
            }
        }

        throw new RuntimeException("Relation not found");
    }
    @SuppressWarnings("unchecked")
    protected <B extends DaoHerana> ArrayList<B> hasMany(DaoRelation<? extends DaoHerana,B> daoRelation, Connection connection){
        // A cached entry, even an empty list from a batch load, is returned without a query.
        if(this.hasManyValues.containsKey(daoRelation.getRelationName())){
            return (ArrayList<B>)this.hasManyValues.get(daoRelation.getRelationName());
        }

        // On a miss the whole child table is read and filtered, and the result is cached.
        return this.hasManyInstance(daoRelation.getDaoClass(), daoRelation.getDaoCondition(), daoRelation.getRelationName() ,connection);
    }
    @SuppressWarnings("unchecked")
    protected <B extends DaoHerana> B belongsTo(DaoRelation<? extends DaoHerana,B> daoRelation, Connection connection){
        // A cached null counts as loaded and is returned as is.
        if(this.belongsToValues.containsKey(daoRelation.getRelationName())){
            return (B)this.belongsToValues.get(daoRelation.getRelationName());
        }

        return this.belongsToInstance(daoRelation.getDaoClass(), daoRelation.getDaoCondition(), daoRelation.getRelationName() ,connection);
    }
    /**
     * Returns the first column field Reflect reports as primary key, or null when there is none.
     */
    protected Field getPK(){
        Reflect ref = new Reflect();
        for (Field field : ref.getColonnes(this)) {
            if(ref.isPK(field)){
                return field;
            }
        }
        return null;
    }
    @SuppressWarnings("unchecked")
    private <T  extends DaoHerana> T[] castToArray(List<Object> array){
        ArrayList<DaoHerana> resList = new ArrayList<>();
        for (Object obj : array) {
            resList.add((DaoHerana) obj);
        }

        // The element type is this object's class; fromResultSet builds every row from that same
        // class, so the stores succeed.
        return resList.toArray(((T[])Array.newInstance(this.getClass(), 0)));
    }
    private void loadEagerLoads(ArrayList<String> otherLoads, DaoHerana[] reslist, Connection connection){
        // A null mapLoads becomes a fresh empty map for this load.
        this.loadEagerLoads(otherLoads, reslist,connection,Optional.ofNullable(this.getMapLoads()).orElse(new HashMap<>()));
    }
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void loadEagerLoads(ArrayList<String> otherLoads, DaoHerana[] result, Connection connection, Map<String, List<String>> deepEagerLoads){
        // Adding the eager loads again before the HashSet copy is harmless, since the copy drops
        // duplicates; the HashSet does not keep the order of the names.
        otherLoads.addAll(this.getEagerLoads());

        ArrayList<String> eagerLoads = new ArrayList<>(new HashSet<>(otherLoads));

        // Every row gets the same map and the same list instance, so a later lazy load on any row
        // passes the nested loads on.
        for (DaoHerana daoHerana : result) {
            daoHerana.mapLoads = deepEagerLoads;
            daoHerana.setEagerLoads(eagerLoads);
        }
        

        // Only relations whose names are in the list load, and unknown names are silently ignored.
        // Each loaded relation costs one query for the whole result, plus any nested queries.
        for (DaoRelation daoRelation : this.relations) {
            if(eagerLoads.contains(daoRelation.getRelationName()) ){
                

                if(daoRelation.getType().equals(DaoRelation.RelationType.hasMany) ){
                    DaoHerana.hasManyStatic(result,daoRelation.getDaoClass(), daoRelation.getDaoCondition(), daoRelation.getRelationName(), connection, deepEagerLoads );
                }
                else if(daoRelation.getType().equals(DaoRelation.RelationType.belongsTo)){
                    DaoHerana.belongsToStatic(result,daoRelation.getDaoClass(), daoRelation.getDaoCondition(), daoRelation.getRelationName(), connection, deepEagerLoads);
                }
            }
        }
    }
    @SuppressWarnings("unchecked")
    private <A  extends DaoHerana ,B  extends DaoHerana> ArrayList<B> hasManyInstance(Class<B> classChild, DaoCondition<A, B> daoCondition, String relationName, Connection connection){
        ArrayList<B> childs = new ArrayList<B>();
        B childInstance = null;
        try {
            childInstance = classChild.getConstructor().newInstance();
            childInstance.setMapLoads(Optional.ofNullable(this.mapLoads).orElse(new HashMap<>()));
        } catch (Exception e) {
            throw new RuntimeException(e.getClass() +" - "+e.getMessage());
        }

        for (B b : childInstance.<B>getAll(connection)) {
            if(daoCondition.run((A) this, b)){
                childs.add(b);
            }
        }                        
        this.hasManyValues.put(relationName, childs);

        return childs;
    }
    @SuppressWarnings("unchecked")
    private <A  extends DaoHerana, B  extends DaoHerana> B belongsToInstance(Class<B> classParent, DaoCondition<A, B> daoCondition, String relationName, Connection connection){
        B parentInstance = null;
        try {
            parentInstance = classParent.getConstructor().newInstance();
            parentInstance.setMapLoads(Optional.ofNullable(this.mapLoads).orElse(new HashMap<>()));
        } catch (Exception e) {
            throw new RuntimeException(e.getClass() +" - "+e.getMessage());
        }

        B parent = null;
        for (B b : parentInstance.<B>getAll(connection)) {
            if(daoCondition.run((A) this, b)){
                parent = b;
                break;
            }
        }                        

        this.belongsToValues.put(relationName, parent);

        return parent;
    }
    /**
     * A model without a public no-argument constructor throws. Any column whose setter or
     * ResultSet getter cannot be found is skipped after printing the stack trace.
     */
    private <T  extends DaoHerana> T[] fromResultSet(ResultSet res) throws SQLException{
        List<Object> resList = new ArrayList<>();
        Doc d = new Doc();
        Reflect ref = new Reflect();

        // The column fields are read once per call and reused for every row.
        Field[] colonnes = ref.getColonnes(this);

        while(res.next()){
            Object obj = null;
            try {
                // One instance per row; its constructor reruns loadAnnotations each time.
                obj = this.getClass().getConstructor().newInstance();
            }
            catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            }

            // each column is read with the ResultSet getter named after the field type and passed to the model setter
            for (Field field : colonnes) {
                Method methodSetter = null;
                Method methodResGetter = null;

                try {
                    // The setter must be declared in the concrete class itself with exactly the
                    // field type as its parameter. One declared only in a superclass is not found,
                    // and the column is skipped.
                    methodSetter = this.getClass().getDeclaredMethod("set"+d.majFormat(field.getName()), field.getType());
                    // The getter name comes from the field type's simple name, for example String
                    // gives getString and int gives getInt. getMethod also finds a public getter
                    // that the driver's class inherits. A type with no such getter, as Integer or
                    // LocalDate, is read with getObject and the type.
                    Object value;
                    try {
                        methodResGetter = res.getClass().getMethod("get"+d.majFormat(field.getType().getSimpleName()), String.class);
                        value = methodResGetter.invoke(res, ref.getColonneName(field));
                    } catch (NoSuchMethodException e) {
                        value = res.getObject(ref.getColonneName(field), field.getType());
                    }
                    methodSetter.invoke(obj, value);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Rows are added even when some columns failed, leaving those fields at their
            // defaults.
            resList.add(obj);
        }

        return this.castToArray(resList);
    }
}
