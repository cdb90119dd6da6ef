package n2

import com.fenneren.btv.api.model.Airing

/** Posted when a guide cell takes the focus on a TV. */
class AiringFocusedEvent(val airing: Airing)
