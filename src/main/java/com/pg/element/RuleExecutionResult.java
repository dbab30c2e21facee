package com.pg.element;

/**
 * Result of running an inclusion rule.
 */
public class RuleExecutionResult {
}
