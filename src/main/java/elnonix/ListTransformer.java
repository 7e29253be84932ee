package elnonix;

import java.util.List;

/**
 * A transformer that takes a list of flows and returns a new list.
 */
public interface ListTransformer {

    /**
     * Transforms a list of flows.
     *
     * @param flows the original list of flows
     * @return the transformed list
     */
    List<E2eFlow> transform(List<E2eFlow> flows);

    /**
     * Takes two lists of flows and returns one resulting list.
     */
    List<E2eFlow> combine(List<E2eFlow> previous, List<E2eFlow> next);
}
