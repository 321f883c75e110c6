package com.galravia.memflow.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

/**
 * Corner radius rises from 16dp to 36dp; Material components choose a slot by their size.
 */
val MemFlowShapes = Shapes(
    extraSmall = RoundedCornerShape(16.dp),
    small = RoundedCornerShape(20.dp),
    medium = RoundedCornerShape(24.dp),
    large = RoundedCornerShape(28.dp),
    extraLarge = RoundedCornerShape(36.dp)
)

/**
 * These sit outside MemFlowShapes, so changing a slot there leaves them unchanged.
 */
val MemFlowFieldShape = RoundedCornerShape(24.dp)
val MemFlowDialogShape = RoundedCornerShape(30.dp)

// Only the top corners are rounded so the sheet sits flush with the bottom edge.
val MemFlowSheetShape = RoundedCornerShape(topStart = 36.dp, topEnd = 36.dp)
