// Stand-in for the outside library com.kyant.shapes, which no registry here serves: a rounded
// rectangle of one corner size, as a CornerBasedShape so that backdrop's lens() accepts it.
package com.kyant.shapes

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp

@Suppress("FunctionName")
fun RoundedRectangle(cornerRadius: Dp): RoundedCornerShape = RoundedCornerShape(cornerRadius)
