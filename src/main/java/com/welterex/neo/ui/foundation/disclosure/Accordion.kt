/*
 * Renders a column of accordion entries gathered from a scope builder and keeps at most one of
 * them expanded. The caller owns the selection, and a key that is no longer visible is reported
 * back as null. Each visible key has a remembered MutableTransitionState in a map that is pruned
 * every composition. A launched effect keyed on the target collapses the outgoing entry and waits
 * for it to settle before it sets `presenting` and expands the incoming one. Each entry gets an
 * AccordionSlot through LocalAccordionSlot, plus a presents flag and a click callback that toggles
 * the selection through the caller.
 */
package com.welterex.neo.ui.foundation.disclosure

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.first

/**
 * Acordeón de pestañas en columna. Como mucho una entrada queda expandida; al
 * cambiar la selección, la de salida se pliega antes de que se expanda la de
 * entrada.
 *
 * **Compuesto con estado controlado.** El llamador posee [expandedKey] y recibe
 * las peticiones de cambio por [onExpandedKeyChange]. Una clave que ya no es
 * visible se reporta como `null`.
 *
 * @param K clave estable de cada entrada, usada también para animar.
 * @param expandedKey la entrada expandida, o `null` si ninguna; nunca dos a la vez.
 * @param onExpandedKeyChange el reporte de quién pide expandirse o plegarse.
 * @param content el cuerpo del catálogo; solo las entradas visibles se muestran.
 */
@Composable
public fun <K : Any> Accordion(
    expandedKey: K?,
    onExpandedKeyChange: (K?) -> Unit,
    modifier: Modifier = Modifier,
    content: AccordionScope<K>.() -> Unit,
) {
    // Keeps the effect below calling the latest callback without restarting it when only the
    // lambda identity changes.
    val currentOnExpandedKeyChange by rememberUpdatedState<(K?) -> Unit>(onExpandedKeyChange)
    // The builder runs again on every composition, so the entry list always matches the current
    // content lambda.
    val scope = AccordionScopeImpl<K>().apply(content)
    val tabs = scope.tabs.filter { entry -> entry.visible }
    val tabKeys = tabs.map { entry -> entry.key }
    // False only for a selected key that is hidden, e.g. "b" selected with visible keys [a, c].
    val expandedKeyStillAvailable = expandedKey == null || expandedKey in tabKeys
    // Keyed on both values so the clear request fires once per stale selection; once the caller
    // passes null the flag turns true and nothing more is sent.
    LaunchedEffect(expandedKey, expandedKeyStillAvailable) {
        if (!expandedKeyStillAvailable) {
            currentOnExpandedKeyChange(null)
        }
    }
    // La entrada que aún presenta. Se queda rezagada detrás de la seleccionada:
    // al cambiar la selección, primero se pliega la de salida y espera a quedar
    // plegada, y solo entonces entra la de entrada.
    var presenting by remember { mutableStateOf(expandedKey?.takeIf { key -> key in tabKeys }) }
    // Prevents the swap effect from treating a removed entry as the one to collapse.
    if (presenting != null && presenting !in tabKeys) {
        // La entrada ya no es visible: deja de presentarse.
        presenting = null
    }
    // El estado de expansión de cada entrada visible, conservado entre recomposiciones.
    val expansions = remember { mutableMapOf<K, MutableTransitionState<Boolean>>() }
    // States of hidden entries are discarded, so an entry that is shown again starts from a fresh
    // state.
    expansions.keys.retainAll(tabKeys.toSet())
    // A new state starts already expanded only for the presenting entry, so an initial selection
    // appears open without animating.
    tabKeys.forEach { entryKey ->
        expansions.getOrPut(entryKey) { MutableTransitionState(entryKey == presenting) }
    }
    // La entrada que los slots deben dar por abierta: la seleccionada si sigue
    // visible; si no, ninguna.
    val slotTarget = expandedKey?.takeIf { expandedKeyStillAvailable }
    // Permuta la entrada que presenta. Pliega PRIMERO la de salida y espera a que
    // quede plegada y en reposo; SOLO entonces presenta la de entrada y la expande.
    LaunchedEffect(slotTarget) {
        // Read at effect start; if the target changes mid-wait the effect restarts while
        // `presenting` still holds the outgoing key.
        val outgoing = presenting
        if (outgoing != null && outgoing != slotTarget) {
            // A missing state means there is nothing to wait for, so the incoming entry is
            // presented at once.
            val declines = expansions[outgoing]
            if (declines != null) {
                declines.targetState = false
                // Espera a que la de salida quede plegada y en reposo, o a que deje de presentarse.
                snapshotFlow { presenting != outgoing || (declines.isIdle && !declines.currentState) }.first { it }
            }
        }
        // Example a→b: a collapses and settles, then b becomes presenting and its target flips to
        // true.
        presenting = slotTarget
        slotTarget?.let { target -> expansions[target]?.targetState = true }
    }

    // Las entradas se apilan sin separación, alineadas arriba y al inicio.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        tabs.forEachIndexed { index, entry ->
            // La clave estable de la entrada conserva su estado al moverse en la lista.
            key(entry.key) {
                // Never throws, since every visible key was inserted into the map above.
                val expansion = expansions.getValue(entry.key)

                // Todas las entradas salvo la primera van apiladas.
                val stacked = index > 0
                // Rebuilt only when the entry moves into or out of the first position, or when its
                // transition state is replaced.
                val slot = remember(stacked, expansion) {
                    AccordionSlot(
                        stacked,
                        expansion,
                    )
                }
                CompositionLocalProvider(LocalAccordionSlot provides slot) {
                    // The presents flag follows the selection at once, even while the body
                    // animation still lags behind.
                    entry.content(
                        /* presents = */ slotTarget == entry.key,
                        /* onClick = */ remember(expandedKey, entry, onExpandedKeyChange) {
                            {
                                // Clicking the selected entry asks to clear the selection;
                                // clicking any other entry asks to select that one.
                                onExpandedKeyChange(
                                    /* expandedKey = */
                                    if (expandedKey == entry.key) {
                                        null
                                    } else {
                                        entry.key
                                    }
                                )
                            }
                        },
                    )
                }
            }
        }
    }
}
