package sqlite;

/**
 * A query's SQL with the arguments that it replays onto a program.
 */
public interface SqlQuery {

    String getSql();

    void bindTo(SqlProgram program);
}
