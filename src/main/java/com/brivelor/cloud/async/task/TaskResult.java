package com.brivelor.cloud.async.task;

import com.brivelor.cloud.storage.KiiGroup;

import java.util.List;

/**
 * The outcome of a KiiObject, KiiUser or KiiACL task. Which fields a task fills depends on its
 * kind: object tasks use result and exception, user tasks result, error and groups, ACL tasks
 * target, result and exception.
 */
public class TaskResult {

    public Object result;

    public Exception exception;

    /**
     * User tasks put their failure here. Object and ACL tasks use exception instead.
     */
    public Exception error;

    public Object target;

    public List<KiiGroup> groups;
}
