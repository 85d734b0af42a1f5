package com.welvilio.agent.android;

/** Stands for the runtime SDK's Agent class, the one class the rewriter stamps with its version. */
public class Agent {
}
