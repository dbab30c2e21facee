/*
 * Gives DAO subclasses one shared MongoTemplate, plus static helpers that build field-equals-value
 * queries and newest-first sorts to pass to it.
 */
package com.parablu.pcbd.dao;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Base of the DAOs on MongoDB: each record type has its own collection, named on its class.
 */
public abstract class MongoDao {

	protected final MongoTemplate mongo;

	protected MongoDao(MongoTemplate mongo) {
		this.mongo = mongo;
	}

	/**
	 * A query on fields equal to values, given as name, value, name, value, ...
	 */
	protected static Query where(Object... namesAndValues) {
		Criteria criteria = new Criteria();
		// Reads name, value pairs, so an odd argument count throws ArrayIndexOutOfBoundsException
		// and a non-String name throws ClassCastException.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			criteria = criteria.and((String) namesAndValues[i]).is(namesAndValues[i + 1]);
		}
		return new Query(criteria);
	}

	/**
	 * The query sorted so that the newest record comes first: by the given time field, then by
	 * insertion order.
	 */
	protected static Query newest(Query query, String timeField) {
		// Both keys sort descending, so records with equal times come with the latest _id first;
		// Query.with adds the sort to the passed query itself and returns it.
		return query.with(Sort.by(Sort.Direction.DESC, timeField, "_id"));
	}

	protected static Query newest(Query query) {
		return query.with(Sort.by(Sort.Direction.DESC, "_id"));
	}
}
