// Stand-in for the agent's marker of a class that Weaver merges into the class of the same name.
package valvadex.agent.api.weaving;

public @interface Weaving {
}
