/*
 * Hands out one shared CommentServiceImpl, created when the nested holder class is first
 * initialized by getService.
 */
package com.evrovan.weixintopic.read.comment.api;

public class CommentServiceProvider {
    public static CommentService getService() {
        return ServiceHolder.instance;
    }

    static class ServiceHolder {
        static CommentService instance = new CommentServiceImpl();
    }
}
