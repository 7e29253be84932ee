package elnonix;

import java.util.List;

/**
 * 플로우 리스트를 받아 새 리스트를 돌려주는 변환기.
 */
public interface ListTransformer {

    /**
     * 플로우 리스트를 변형한다.
     *
     * @param flows 원본 플로우 리스트
     * @return 변형된 리스트
     */
    List<E2eFlow> transform(List<E2eFlow> flows);

    /**
     * 두 플로우 리스트를 받아 하나의 결과 리스트를 돌려준다.
     */
    List<E2eFlow> combine(List<E2eFlow> order, List<E2eFlow> next);
}
