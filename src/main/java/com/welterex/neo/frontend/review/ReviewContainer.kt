package com.welterex.neo.frontend.review

import com.welterex.neo.frontend.review.presentation.ReviewViewModel

/** Review slice exports. */
class ReviewContainer(val viewModel: ReviewViewModel)
