/*
 * Stand-in for Firebase JobDispatcher's Job (see FirebaseJobDispatcher.java in this folder).
 * Unset, a job lives until the next boot, runs once at once, retries by DEFAULT_EXPONENTIAL and
 * has no constraint.
 */
package com.firebase.jobdispatcher;

public final class Job {
    private final Class<? extends JobService> service;
    private final String tag;
    private final int lifetime;
    private final boolean replaceCurrent;
    private final boolean recurring;
    private final Trigger trigger;
    private final RetryStrategy retryStrategy;
    private final int constraints;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        lifetime = builder.lifetime;
        replaceCurrent = builder.replaceCurrent;
        recurring = builder.recurring;
        trigger = builder.trigger;
        retryStrategy = builder.retryStrategy;
        constraints = builder.constraints;
    }

    Class<? extends JobService> getService() {
        return service;
    }

    String getTag() {
        return tag;
    }

    int getLifetime() {
        return lifetime;
    }

    boolean shouldReplaceCurrent() {
        return replaceCurrent;
    }

    boolean isRecurring() {
        return recurring;
    }

    Trigger getTrigger() {
        return trigger;
    }

    RetryStrategy getRetryStrategy() {
        return retryStrategy;
    }

    int getConstraints() {
        return constraints;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private int lifetime = Lifetime.UNTIL_NEXT_BOOT;
        private boolean replaceCurrent;
        private boolean recurring;
        private Trigger trigger = Trigger.executionWindow(0, 0);
        private RetryStrategy retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;
        private int constraints;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            this.retryStrategy = retryStrategy;
            return this;
        }

        /** Constraint flags; all of them must hold. */
        public Builder setConstraints(int... constraints) {
            this.constraints = 0;
            for (int constraint : constraints) {
                this.constraints |= constraint;
            }
            return this;
        }

        /**
         * This stub's build checks nothing, unlike the library's Job.Builder, which validates the
         * job when it is built and throws when the job is invalid, for instance when no tag or
         * service was set.
         */
        public Job build() {
            return new Job(this);
        }
    }
}
