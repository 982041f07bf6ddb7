package kd.bos.db;

import java.sql.ResultSet;

/** Stand-in of the host platform (kd.bos):  reads a query's result set. */
public interface ResultSetHandler<T> {

    T handle(ResultSet resultSet) throws Exception;
}
