package com.pg.service;

/**
 * Retries calls to outside services.
 */
public interface RetryService<T> {
}
